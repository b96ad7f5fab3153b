/*
 * Looks up the proxy the platform would use for an HTTPS endpoint described by a VpnProfile.
 * resolveProxyAddress builds the URL and passes it to selectProxy, which queries the default
 * ProxySelector and returns the first entry that has an address. The caller keeps that address
 * only when it is an InetSocketAddress. Malformed input is logged through VpnStatus and gives
 * null, as does finding no proxy.
 */
package cc.garmenix.yunfan.core;

import cc.garmenix.yunfan.R;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class ProxyResolver {

    static Proxy selectProxy(URL url) throws URISyntaxException {
        // Set before every lookup and never reset, so it stays in force for the rest of the
        // process.
        System.setProperty("java.net.useSystemProxies", "true");
        Proxy proxy = null;
        List<Proxy> proxyList = ProxySelector.getDefault().select(url.toURI());
        if (proxyList == null) return proxy;
        Iterator<Proxy> selectedProxies = proxyList.iterator();

        while (selectedProxies.hasNext()) {
            Proxy selectedProxy = selectedProxies.next();

            // Proxy.NO_PROXY (DIRECT) has a null address, so direct entries are skipped, and a
            // list holding only those gives null.
            SocketAddress selectedProxyAddr = selectedProxy.address();
            if (selectedProxyAddr != null) {
                proxy = selectedProxy;
                break;
            }
        }

        return proxy;
    }

    static SocketAddress resolveProxyAddress(VpnProfile profile) {
        SocketAddress ret = null;
        try {
            // schemePrefixTwo fills the host slot and hostPrefixTwo the port slot of the URL.
            URL url = new URL(String.format("https://%s:%s", profile.schemePrefixTwo, profile.hostPrefixTwo));
            Proxy selectedProxy = selectProxy(url);
            if (null != selectedProxy) {
                SocketAddress addr = selectedProxy.address();
                if (addr instanceof InetSocketAddress) {
                    ret = addr;
                }
            }
        } catch (MalformedURLException e) {
            VpnStatus.logError(R.string.getproxy_error, e.getLocalizedMessage());
        } catch (URISyntaxException e) {
            VpnStatus.logError(R.string.getproxy_error, e.getLocalizedMessage());
        }
        return ret;
    }
}
