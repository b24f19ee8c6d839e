// Stands in for the business host's dispatch table: each area of the host registers its commands, routes and project views here.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Areas {
    /** One project command: changes call.project and returns the record's id, extra reply fields (a JSONObject) or null. */
    public interface Command { Object apply(Call call) throws Exception; }

    /** One endpoint: returns a JSONObject or JSONArray (sent as JSON) or byte[] (sent as is). */
    public interface Route { Object answer(Call call) throws Exception; }

    /** Shapes the project document one account reads (GET /api/projects/{id}). */
    public interface View { void shape(Call call, JSONObject reply) throws Exception; }

    static final class Entry {
        final String method;
        final Pattern path;
        final Route route;
        Entry(String method, Pattern path, Route route) { this.method = method; this.path = path; this.route = route; }
    }

    static final Map<String, Command> commands = new ConcurrentHashMap<>();
    static final List<Entry> routes = new CopyOnWriteArrayList<>();
    static final List<View> views = new CopyOnWriteArrayList<>();

    private Areas() {}

    /** POST /api/projects/{id}/command with this action; the host checks the revision first and commits after. */
    public static void command(String action, Command command) { commands.put(action, command); }

    /** Any other endpoint; pathRegex matches the whole raw path and its groups land in call.path. */
    public static void route(String method, String pathRegex, Route route) {
        routes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    public static void view(View view) { views.add(view); }
}
