package com.prinetro.akultimateedition;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Reads the client brand from the minecraft:brand channel and temp-bans players whose brand
 * contains any configured blacklisted entry.
 */
public class BrandDetectorListener implements PluginMessageListener {

    private final AkUltimateEdition plugin;

    public BrandDetectorListener(AkUltimateEdition plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equalsIgnoreCase("minecraft:brand")) {
            return;
        }

        // Clean up client brand string. 
        // minecraft:brand sends a length-prefixed UTF-8 string.
        String brand = parseBrand(message);
        if (brand == null || brand.isEmpty()) {
            return;
        }

        plugin.getLogger().info("Player " + player.getName() + " connected with brand: " + brand);

        // Check blacklisted brand names
        List<String> blacklistedBrands = plugin.getConfig().getStringList("blacklisted-brands");
        // Both sides are lowercased, so blacklist matching is a case-insensitive substring test,
        // e.g. an entry "abc" matches brand "MyABClient".
        String lowerBrand = brand.toLowerCase();

        for (String blacklisted : blacklistedBrands) {
            // Blank entries are skipped because an empty substring would match every brand.
            if (blacklisted == null || blacklisted.isEmpty()) continue;

            // Contains checking (case-insensitive)
            if (lowerBrand.contains(blacklisted.toLowerCase())) {
                plugin.getLogger().warning("DETECTED CHEAT CLIENT: " + player.getName() + " is using " + brand);
                
                // Temp ban player
                double durationDays = plugin.getConfig().getDouble("auto-ban-duration-days", 3.0);
                String reason = "Using forbidden client/launcher: " + brand;

                plugin.getBanManager().tempBan(player.getName(), durationDays, reason, "Anti-Cheat", brand);
                // Only the first matching entry bans, so one brand never causes several bans or
                // broadcasts.
                break; // Once banned, stop checking blacklisted brands
            }
        }
    }

    /**
     * Parses the raw client brand message. Accounts for the length-prefixed VarInt style string format.
     */
    private String parseBrand(byte[] message) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(message);
            // Read string length (VarInt style)
            int length = readVarInt(in);
            // The length must be positive and no larger than the whole message, otherwise the
            // raw-string fallback is used.
            if (length > 0 && length <= message.length) {
                byte[] stringBytes = new byte[length];
                int read = in.read(stringBytes);
                // read may return fewer bytes than requested, or -1 on an empty remainder. A -1
                // makes the String constructor throw, which also drops to the fallback.
                return new String(stringBytes, 0, Math.min(read, length), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception ignored) {
            // Fallback to simple string parse if custom protocol structure differs
        }

        // Fallback: remove non-printable characters if VarInt read failed or no length prefix was present
        try {
            String raw = new String(message, StandardCharsets.UTF_8);
            // Removes control characters except carriage return, newline and tab, including a
            // leading length byte when the prefix could not be used.
            return raw.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads a little-endian base-128 integer: 7 bits per byte, and a set high bit means another
     * byte follows. For example, bytes 0x96 0x01 give 150. It stops at end of stream or after five
     * bytes and returns what has been read so far.
     */
    private int readVarInt(ByteArrayInputStream in) {
        int value = 0;
        int position = 0;
        int currentByte;

        while (true) {
            currentByte = in.read();
            if (currentByte == -1) {
                break;
            }

            value |= (currentByte & 0x7F) << position;

            if ((currentByte & 0x80) == 0) {
                break;
            }

            position += 7;

            if (position >= 32) {
                break;
            }
        }
        return value;
    }
}
