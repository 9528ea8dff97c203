package com.dalvetor.app;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NativePhotoPolicy {
    public static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;
    // The base64 text of the largest image, plus 4 KiB for the rest of the body
    public static final int MAX_JSON_BYTES = (MAX_IMAGE_BYTES + 2) / 3 * 4 + 4096;

    private static Set<String> keys(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    public static boolean endpoint(String endpoint) {
        return "images/upload".equals(endpoint) || "images/read".equals(endpoint) || "collection/photo".equals(endpoint);
    }

    public static void url(Object value) {
        if (!(value instanceof String) || !((String) value).matches("https://backend\\.example/api/images/view/uploads/[A-Fa-f0-9]{32}_[A-Za-z0-9_.-]+\\.(?i:jpg|jpeg|png|gif|webp|heic|heif)")) {
            BinderPolicy.fail();
        }
    }

    public static void validate(String endpoint, Map<String, Object> args) {
        if ("images/upload".equals(endpoint)) {
            if (!args.keySet().equals(keys("file_name", "content_type", "data_base64"))) BinderPolicy.fail();
            Object name = args.get("file_name");
            Object type = args.get("content_type");
            Object encoded = args.get("data_base64");
            if (!(name instanceof String) || !((String) name).matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,119}") || !(encoded instanceof String)) {
                BinderPolicy.fail();
            }
            String fileName = (String) name;
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            boolean typeMatches = ("image/jpeg".equals(type) && keys("jpg", "jpeg").contains(extension))
                    || ("image/png".equals(type) && extension.equals("png"))
                    || ("image/gif".equals(type) && extension.equals("gif"))
                    || ("image/webp".equals(type) && extension.equals("webp"));
            if (!typeMatches) BinderPolicy.fail();
            String data = (String) encoded;
            int length = data.length();
            if (length == 0 || length % 4 != 0) BinderPolicy.fail();
            int padding = data.endsWith("==") ? 2 : data.endsWith("=") ? 1 : 0;
            long bytes = length / 4 * 3 - padding;
            if (bytes > MAX_IMAGE_BYTES) BinderPolicy.fail();
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            for (int i = 0; i < length - padding; i++) {
                if (alphabet.indexOf(data.charAt(i)) < 0) BinderPolicy.fail();
            }
            // The unused bits of the last encoded character before padding must be zero
            if (padding == 2 && (alphabet.indexOf(data.charAt(length - 3)) & 0x0F) != 0
                    || padding == 1 && (alphabet.indexOf(data.charAt(length - 2)) & 0x03) != 0) {
                BinderPolicy.fail();
            }
        } else if ("images/read".equals(endpoint)) {
            if (!args.keySet().equals(keys("image_url"))) BinderPolicy.fail();
            url(args.get("image_url"));
        } else if ("collection/photo".equals(endpoint)) {
            if (!args.keySet().equals(keys("revision", "record_id", "image_url"))) BinderPolicy.fail();
            Object revision = args.get("revision");
            Object id = args.get("record_id");
            if (!(revision instanceof BigDecimal) || !(id instanceof String)
                    || ((String) id).trim().isEmpty()
                    || ((String) id).codePointCount(0, ((String) id).length()) > 200
                    || ((String) id).indexOf('\u0000') >= 0) {
                BinderPolicy.fail();
            }
            try {
                // Revision must stay below JavaScript's largest safe integer
                long value = ((BigDecimal) revision).longValueExact();
                if (value < 0 || value >= 9_007_199_254_740_991L) BinderPolicy.fail();
            } catch (ArithmeticException error) {
                BinderPolicy.fail();
            }
            url(args.get("image_url"));
        } else {
            BinderPolicy.fail();
        }
    }
}
