/*
 * Stores per-device values and lamp counters in a SettingsStore. Per-device keys are the address
 * string followed by a suffix such as _NAME, _MODEL or _SOFTWARE_ID, while the three counters use
 * fixed keys shared by all devices. Missing values read as 0 or an empty string.
 */
package de.nortebex.app.prefs;

public class DeviceSettings {
    private SettingsStore settings;

    public DeviceSettings(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * Reads the Betty counter without changing it, unlike nextBettyNumber.
     */
    public int getNumBetty(){
        return this.settings.getInt("_NUM_BETTY", 0);
    }

    public String getSoftwareId(String adr) {
        return this.settings.getString(adr + "_SOFTWARE_ID", "");
    }

    public void setModel(int value, String adr) {
        this.settings.putInt(adr + "_MODEL", value);
    }

    public void setSoftwareId(String softwareId, String adr) {
        this.settings.putString(adr + "_SOFTWARE_ID",
                softwareId);
    }

    public int getNumPiko(){
        return this.settings.getInt("_NUM_PIKO", 0);
    }

    public String getName(String adr) {
        return this.settings.getString(adr + "_NAME",
                "");
    }

    public void setName(String name, String adr) {
        this.settings.putString(adr + "_NAME",
                name);
    }

    public int getNumWilma(){
        return this.settings.getInt("_NUM_WILMA", 0);
    }

    public int getModel(String adr) {
        return this.settings.getInt(adr + "_MODEL", 0);
    }

    /**
     * Each returns the current count and stores it plus one, so the next lamp of that type gets
     * the next number.
     */
    public int nextPikoNumber() {
        return nextNumber("_NUM_PIKO");
    }

    public int nextWilmaNumber() {
        return nextNumber("_NUM_WILMA");
    }

    public int nextBettyNumber() {
        return nextNumber("_NUM_BETTY");
    }

    /**
     * Reads the count (0 if never stored), writes it back plus one and returns the old value, so a
     * stored 2 returns 2 and leaves 3.
     */
    private int nextNumber(String key) {
        int num = this.settings.getInt(key, 0);
        this.settings.putInt(key, num + 1);
        return num;
    }
}
