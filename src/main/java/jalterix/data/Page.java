package jalterix.data;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The controller's own record, which its pages report: its facts, page 0 (the host channels) and
 * page 69 ("isns", the iSNS servers).
 */
public class Page extends EIObject {
    public int getHostChannelCount() {
        // Counted from the device's channels, not from this record's fields.
        return device.getHostChannel().length;
    }

    public ArrayList<String> getIPs(boolean b) throws UnknownHostException {
        ArrayList<String> ips = new ArrayList<String>();
        for (String ip : list("isns"))
            ips.add(InetAddress.getByName(ip).getHostAddress());
        return ips;
    }

    /** This page without that iSNS server, to write with Device.setPageData. */
    public Page getDelIPPageData(boolean b, String ip) throws UnknownHostException {
        ArrayList<String> ips = getIPs(true);
        // remove(Object) drops the first equal string; an address that is not listed leaves the
        // list as it was.
        ips.remove(ip);
        Page page = new Page();
        page.device = device;
        page.kind = kind;
        // The fields are copied, so setting "isns" on the new page leaves this record unchanged.
        page.fields = new HashMap<String, String>(fields);
        // Removing the last server writes "isns=" with nothing after it.
        page.set("isns", String.join(",", ips));
        return page;
    }
}
