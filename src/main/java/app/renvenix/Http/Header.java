/*
 * Holds request headers in insertion order, each tagged with a flag that Http reads to decide
 * whether to append or replace.
 */
package app.renvenix.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Header {

    private ArrayList<Params> params = new ArrayList<Params>();

    public void add(String param, String value) {
        params.add(new Params(param, value));
    }

    /**
     * The false flag makes Http replace any earlier header of the same name instead of adding
     * another line.
     */
    public void set(String param, String value) {
        params.add(new Params(param, value, false));
    }

    public void set(String param, String value, Boolean addNotOverride) {
        params.add(new Params(param, value, addNotOverride));
    }

    public ArrayList<Params> getArray() {
        return params;
    }

    public Map<String, String> get() {
        Map<String, String> map = new HashMap<String, String>();
        for (Params param : params) {
            map.put(param.getKey(), param.getValue());
        }
        return map;
    }
}
