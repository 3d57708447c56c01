package tt;

import com.cylenex.autosync.sync.SyncPair;

/**
 * Hook run on each pair loaded from the preferences. A loaded pair needs nothing more here.
 */
public class SyncPairPostLoad {
    public static void process(SyncPair pair) {
    }
}
