// Stand-in for the operating system's interface tools (the VIP management helper with ifconfig
// and arp), which the manager runs to bind and release a virtual IP: it changes no interface and
// only records, in the file vip.bound of the folder it runs in (the member's run folder), which
// address is bound on which interface of this host.
package com.soltavex.tungsten.standin.vip;

import java.io.File;
import java.nio.file.Files;

/**
 * bin/vip bind|release|delete|refresh|check host sudo ifconfig arp address netmask interface: the
 * helper's form, as ClusterManagementHelper.dataSourceVIPCommand runs it (release and delete
 * exit 255 unless vip.bound records the address; refresh and check exit 255 unless it is recorded
 * on the bind host only).<br>
 * bin/vip interface: the ifconfig form (prints "inet addr:" for a bound address).<br>
 * bin/vip: the release script (exit 0 released, 255 nothing bound).
 */
public class VipStandIn
{
    private static final File BOUND = new File("vip.bound");

    public static void main(String[] args) throws Exception
    {
        String bound = BOUND.exists() ? new String(Files.readAllBytes(BOUND
                .toPath())).trim() : null;
        if (args.length == 0)
        {
            if (bound == null)
                System.exit(255);
            BOUND.delete();
            System.out.println("released " + bound);
        }
        else if (args.length == 1)
        {
            String[] b = bound == null ? new String[0] : bound.split(" ");
            System.out.println(args[0]);
            if (b.length == 3 && b[0].equals(args[0]))
                System.out.printf("          inet addr:%s  Mask:%s\n", b[1], b[2]);
        }
        else if (args.length == 8)
        {
            String vip = String.format("%s %s %s", args[7], args[5], args[6]);
            String cmd = args[0];
            if (cmd.equals("bind"))
            {
                Files.write(BOUND.toPath(), (vip + "\n").getBytes());
                System.out.printf("bound %s for %s\n", vip, args[1]);
            }
            else if (cmd.equals("release") || cmd.equals("delete"))
            {
                if (!vip.equals(bound))
                    System.exit(255);
                BOUND.delete();
                System.out.printf("released %s\n", vip);
            }
            else if (cmd.equals("refresh") || cmd.equals("check"))
            {
                System.out.println(vip.equals(bound) ? "bound " + vip
                        : "not bound " + vip);
                // The run folder is named after its member: only the bind host may hold the VIP.
                boolean bindHost = new File("").getAbsoluteFile().getName().equals(args[1]);
                System.exit(vip.equals(bound) == bindHost ? 0 : 255);
            }
            else
                usage();
        }
        else
            usage();
    }

    private static void usage()
    {
        System.err.println("usage: vip [bind|release|delete|refresh|check host sudo ifconfig arp address netmask interface | interface]");
        System.exit(2);
    }
}
