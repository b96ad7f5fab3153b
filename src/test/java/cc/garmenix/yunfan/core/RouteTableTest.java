/*
 * Checks how RouteTable builds its included list: cutting an excluded network out of an included
 * one, and merging included networks that lie inside each other.
 */
package cc.garmenix.yunfan.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteTableTest {

    private static List<String> included(RouteTable table) {
        List<String> out = new ArrayList<>();
        for (RouteTable.Route r : table.getIncludedRoutes()) {
            out.add(r.toString());
        }
        return out;
    }

    @Test
    public void excludedNetworkIsCutOutOfIncludedOne() {
        RouteTable table = new RouteTable();
        table.addRoute(new CidrAddress("10.0.0.0/8"), true);
        table.addRoute(new CidrAddress("10.1.0.0/16"), false);

        List<String> routes = included(table);
        assertEquals("[10.0.0.0/16, 10.2.0.0/15, 10.4.0.0/14, 10.8.0.0/13, 10.16.0.0/12, "
                + "10.32.0.0/11, 10.64.0.0/10, 10.128.0.0/9]", routes.toString());
    }

    @Test
    public void includedRoutesInsideEachOtherAggregate() {
        RouteTable table = new RouteTable();
        table.addRoute(new CidrAddress("192.168.0.0/16"), true);
        table.addRoute(new CidrAddress("192.168.5.0/24"), true);
        table.addSplitRoute(new CidrAddress("0.0.0.0/0"), false);

        assertEquals("[192.168.0.0/16]", included(table).toString());
    }
}
