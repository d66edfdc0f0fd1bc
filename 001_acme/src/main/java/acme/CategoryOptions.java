package acme;

/**
 * The configuration a session gives one category: its id and its form XML.
 */
public class CategoryOptions {

    private final int value;
    private final String configXml;

    public CategoryOptions(int value, String configXml) {
        this.value = value;
        this.configXml = configXml;
    }

    public int getValue() {
        return value;
    }

    public String getConfigXml() {
        return configXml;
    }
}
