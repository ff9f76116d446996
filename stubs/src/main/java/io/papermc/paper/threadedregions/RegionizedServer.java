// Stand-in for the Folia server API: the class whose presence tells a plug-in it runs on Folia. The
// stand-in server hides it from the plug-in unless started with --folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {

    private RegionizedServer() {
    }
}
