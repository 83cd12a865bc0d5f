package app.renvenix.Http;

/**
 * A name and value for a header or URL parameter. The flag says, for a header, add (true) or
 * replace (false), and for a URL parameter, let OkHttp encode the value (true) or take it as
 * already encoded (false); it is true unless given.
 */
public class Params {
    private final String key;
    private final String value;
    private final boolean flag;

    public Params(String key, String value) {
        this(key, value, true);
    }

    public Params(String key, String value, Boolean addNotOverride) {
        this.key = key;
        this.value = value;
        this.flag = addNotOverride == null || addNotOverride;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }
}
