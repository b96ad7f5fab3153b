/*
 * Collects IPv4 and IPv6 CIDR routes, each marked included or excluded, and works out which
 * address blocks end up included once more specific routes override the ones covering them. Routes
 * sit in a TreeSet ordered by lower bound, then narrower prefix first. aggregate() drains them in
 * that order through a priority queue. It splits a covering route into halves until a route of the
 * other kind lines up with a half, and emits non-overlapping blocks of both kinds.
 * getIncludedRoutes keeps the included blocks and, before KitKat, adds back some of the original
 * included routes.
 */
package cc.garmenix.yunfan.core;

import android.os.Build;
import android.text.TextUtils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

public class RouteTable {

    /**
     * Because compareTo returns 0 for the same lower bound and prefix, adding a block already
     * present is ignored even if its included flag differs, so the first one added wins.
     */
    TreeSet<Route> routes = new TreeSet<>();

    static class Route implements Comparable {
        private boolean included;
        private BigInteger address;
        public int prefixLength;
        private BigInteger upper;
        private BigInteger lower;
        private boolean ipv4;

        public Route(CidrAddress route, boolean included) {
            this.included = included;
            // Only this constructor sets ipv4; the Inet6Address one leaves it false.
            this.address = BigInteger.valueOf(route.toLong());
            this.prefixLength = route.prefixLength;
            ipv4 = true;
        }

        public Route[] split() {
            Route x = new Route(getLower(), prefixLength + 1, included, ipv4);
            Route y = new Route(x.getUpper().add(BigInteger.ONE), prefixLength + 1, included, ipv4);
            return new Route[]{x, y};
        }

        private BigInteger computeBound(boolean upper) {
            BigInteger bound = address;
            int range = ipv4 ? 32 - prefixLength : 128 - prefixLength;
            for (int i = 0; i < range; i++) {
                bound = upper ? bound.setBit(i) : bound.clearBit(i);
            }
            return bound;
        }

        public BigInteger getUpper() {
            // Cached lazily; this is correct only because address and prefixLength are never
            // changed after construction.
            if (upper == null)
                upper = computeBound(true);
            return upper;
        }

        public BigInteger getLower() {
            if (lower == null)
                lower = computeBound(false);
            return lower;
        }

        public int compareRange(Route other) {
            int ret = getLower().compareTo(other.getLower());
            if (ret == 0) {
                if (prefixLength > other.prefixLength)
                    ret = -1;
                else if (other.prefixLength == prefixLength)
                    ret = 0;
                else
                    ret = 1;
            }

            return ret;
        }

        public boolean overlaps(Route other) {
            BigInteger thisLow = this.getLower();
            BigInteger thisHigh = this.getUpper();
            BigInteger otherLow = other.getLower();
            BigInteger otherHigh = other.getUpper();

            // True only when this route's range fully contains the other's range.
            return thisLow.compareTo(otherLow) != 1 && thisHigh.compareTo(otherHigh) != -1;
        }

        Route(BigInteger address, int netmask, boolean included, boolean ipv4) {
            this.address = address;
            this.prefixLength = netmask;
            this.included = included;
            this.ipv4 = ipv4;
        }

        @Override
        public int compareTo(Object another) {
            return compareRange((Route) another);
        }

        @Override
        public boolean equals(Object another) {
            if (another instanceof Route) {
                Route other = (Route) another;
                // Ignores included and ipv4, matching compareTo, so the remains.contains checks in
                // aggregate() match blocks of either kind.
                return this.prefixLength == other.prefixLength && other.getLower().equals(this.getLower());
            }

            return super.equals(another);
        }

        String toIpv4String() {
            // Prints the stored address, not the lower bound. For example, 0xC0A80101 becomes
            // 192.168.1.1.
            long prefix = address.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d",
                    (prefix >> 24) % 256,
                    (prefix >> 16) % 256,
                    (prefix >> 8) % 256,
                    prefix % 256
            );
        }

        String toIpv6String() {
            Vector<String> hextets = new Vector<>();
            BigInteger prefix = address;
            // Takes 16-bit groups from the low end, prepending each, until the value reaches zero
            // and at least three groups exist. Zero groups become empty strings, so ::1 (value 1)
            // gives ["","","1"] and joins as "::1".
            for (; prefix.compareTo(BigInteger.ZERO) == 1 || hextets.size() < 3; prefix = prefix.shiftRight(16)) {
                long hextet = prefix.mod(BigInteger.valueOf(0x10000)).longValue();
                if (hextet == 0)
                    hextets.add(0, "");
                else
                    hextets.add(0, String.format(Locale.US, "%x", hextet));
            }

            String ret = TextUtils.join(":", hextets);
            // Collapses runs of colons left by empty groups. For example, 2001:db8 followed by six
            // empty groups joins with six trailing colons and shrinks step by step to
            // "2001:db8::".
            while (ret.contains(":::")) {
                ret = ret.replace(":::", "::");
            }

            return ret;
        }

        @Override
        public String toString() {
            return ipv4 ? String.format(Locale.US, "%s/%d", this.toIpv4String(), this.prefixLength) :
                    String.format(Locale.US, "%s/%d", this.toIpv6String(), this.prefixLength);
        }

        public Route(Inet6Address address, int prefixLength, boolean included) {
            this.prefixLength = prefixLength;
            this.included = included;

            BigInteger addr = BigInteger.ZERO;
            int octet = 128;
            for (byte b : address.getAddress()) {
                // Builds a big-endian 128-bit value, with the first byte shifted left by 120. The
                // & 0xff keeps bytes above 127 from being added as negative numbers.
                addr = addr.add(BigInteger.valueOf(b & 0xff).shiftLeft(octet -= 8));
            }
            this.address = addr;
        }
    }

    public void clear() { routes.clear(); }

    void addRoute(CidrAddress route, boolean include) {
        routes.add(new Route(route, include));
    }

    void addRoute(Inet6Address address, int prefixLength, boolean include) {
        routes.add(new Route(address, prefixLength, include));
    }

    TreeSet<Route> aggregate() {
        PriorityQueue<Route> remains = new PriorityQueue<>(routes);
        TreeSet<Route> done = new TreeSet<>();
        Route held = remains.poll();

        if (null == held) {
            // an empty route table
            return done;
        }

        while (held != null) {
            Route next = remains.poll();
            if (next == null || held.getUpper().compareTo(next.getLower()) == -1) {
                // no overlaps
                done.add(held);
                held = next;
                continue;
            }

            // Same start with held at least as narrow: if the kinds differ, next is split and its
            // halves re-queued, except the half identical to held, so the narrower held wins its
            // range; if they agree, the wider next replaces held.
            if (held.getLower().equals(next.getLower()) && held.prefixLength >= next.prefixLength) {
                // held is the same as next in lower
                if (held.included != next.included) {
                    Route[] parts = next.split();

                    if (!remains.contains(parts[1]))
                        remains.add(parts[1]);

                    if (!parts[0].getUpper().equals(held.getUpper()) && !remains.contains(parts[0])) {
                        remains.add(parts[0]);
                    }

                    // keep held
                    continue;
                }

                held = next;
                continue;
            }

            // Here next starts inside held, and CIDR blocks are either nested or disjoint, so next
            // lies wholly in held and is dropped.
            if (held.included == next.included) {
                // held includes next
                continue;
            }

            Route[] parts = held.split();
            // A next as wide as half of held is exactly the upper half, because equal starts were
            // handled above; that half is dropped and next takes its place.
            if (parts[1].prefixLength == next.prefixLength) {
                remains.add(next);
            } else {
                remains.add(parts[1]);
                remains.add(next);
            }
            held = parts[0];
        }

        return done;
    }

    /**
     * Works on the raw routes, not on aggregate(), and returns them in TreeSet order.
     */
    public Collection<Route> filterRoutes(boolean include) {
        Vector<Route> subroutes = new Vector<>();
        for (Route r : routes) {
            if (r.included == include) {
                subroutes.add(r);
            }
        }
        return subroutes;
    }

    /**
     * Adds the given route as its two halves.
     */
    public void addSplitRoute(CidrAddress route, boolean include) {
        Route r = new Route(route, include);
        // Each half is added separately, so a half already present blocks only itself.
        for (Route one: r.split()) {
            routes.add(one);
        }
    }

    Collection<Route> getIncludedRoutes() {
        TreeSet<Route> aggregates = aggregate();
        Vector<Route> inc = new Vector<>();
        /* get aggregates as included routes */
        for (Route r : aggregates) {
            if (r.included)
                inc.add(r);
        }

        /* below API 19 also add included routes lost in aggregation, unless an excluded aggregate covers them */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (Route r : routes) {
                if (r.included && !aggregates.contains(r)) {
                    boolean eclipsed = false;
                    for (Route agg : aggregates) {
                        // An original included route counts as eclipsed when its range fully
                        // contains some excluded aggregate block.
                        if ((!agg.included) && r.overlaps(agg)) {
                            eclipsed = true;
                            break;
                        }
                    }

                    if (!eclipsed)
                        inc.add(r);
                }
            }
        }
        return inc;
    }
}
