package com.garvinor.sportstoto;

/**
 * One entry of the country code picker: its name, dialing code (with the plus) and flag emoji.
 */
public class Country {
    private final String name;
    private final String code;
    private final String flag;

    /**
     * The code keeps its leading plus, e.g. "+60", so a search for "+97" matches it as typed.
     */
    public Country(String name, String code, String flag) {
        this.name = name;
        this.code = code;
        this.flag = flag;
    }

    public String getName() { return name; }
    public String getCode() { return code; }
    public String getFlag() { return flag; }
}
