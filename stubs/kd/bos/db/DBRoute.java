// Stand-in for the platform's database route.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) { return new DBRoute(); }
}
