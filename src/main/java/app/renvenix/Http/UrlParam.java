/*
 * Ordered list of query parameters for Http. Each entry's flag decides whether Http
 * percent-encodes it or passes it as already encoded. get() returns a map echo in which a later
 * duplicate name overwrites an earlier one.
 */
package app.renvenix.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UrlParam {

    private ArrayList<Params> params = new ArrayList<>();

    public UrlParam() {
    }

    public void add(String param, String value) {
        params.add(new Params(param, value));
    }

    public void add(String param, String value, Boolean addNotOverride) {
        params.add(new Params(param, value, addNotOverride));
    }

    ArrayList<Params> getArray() {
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
