// Stand-in for the weather app's client SDK (query.RequestFilter): the filter value of a weather
// query, handed to the weather app's content provider as the query parameter "filter".
package query;

public class RequestFilter {
    private final int filter;

    public RequestFilter(int filter) {
        this.filter = filter;
    }

    public int getFilter() {
        return filter;
    }
}
