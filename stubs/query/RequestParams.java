// Stand-in for the weather app's client SDK (query.RequestParams): the parameter value of a weather
// query, handed to the weather app's content provider as the query parameter "params".
package query;

public class RequestParams {
    private final int params;

    public RequestParams(int params) {
        this.params = params;
    }

    public int getParams() {
        return params;
    }
}
