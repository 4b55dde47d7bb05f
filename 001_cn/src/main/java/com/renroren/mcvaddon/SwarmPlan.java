package com.renroren.mcvaddon;

import java.util.Collection;

/** Rendezvous-hashing owner selection. */
public final class SwarmPlan {

    private SwarmPlan() {}

    public static String owner(String key, int pieceIndex, Collection<String> seeders) {
        String best = "";
        long bestHash = 0L;
        for (String seeder : seeders) {
            if (seeder == null || seeder.isBlank()) continue;
            // FNV-1a 64-bit followed by the MurmurHash3 fmix64 finaliser:
            // compact and deterministic across JVMs.
            long hash = 0xcbf29ce484222325L;
            String value = key + "\u0000" + pieceIndex + "\u0000" + seeder;
            for (int i = 0; i < value.length(); i++) {
                hash = (hash ^ value.charAt(i)) * 0x100000001b3L;
            }
            hash = (hash ^ (hash >>> 33)) * 0xff51afd7ed558ccdL;
            hash = (hash ^ (hash >>> 33)) * 0xc4ceb9fe1a85ec53L;
            hash ^= hash >>> 33;
            if (best.isEmpty() || Long.compareUnsigned(hash, bestHash) > 0
                    || (hash == bestHash && seeder.compareTo(best) < 0)) {
                best = seeder;
                bestHash = hash;
            }
        }
        return best;
    }
}
