// Stand-in of the host platform: a database route; every route goes to the one H2 database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
