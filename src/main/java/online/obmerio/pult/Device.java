package online.obmerio.pult;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Устойчивый идентификатор телефона и токен сессии, хранимые в SharedPreferences.
 */
final class Device {

    private static final String PREFS = "obmerio";

    private static final String KEY_DEVICE = "deviceId";

    private static final String KEY_TOKEN = "sessionToken";

    private final SharedPreferences prefs;

    Device(Context context) {
        // MODE_PRIVATE: only this app reads these preferences.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Устойчивый идентификатор телефона; рождается один раз и хранится в настройках. */
    String id() {
        String id = prefs.getString(KEY_DEVICE, null);
        if (id != null) {
            return id;
        }
        // Generated on the first call and returned at once, while apply() writes in the
        // background.
        id = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_DEVICE, id).apply();
        return id;
    }

    /** Токен сессии; null, если его нет. */
    String token() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /** Сохранить или сбросить токен сессии (null — сброс). Идентификатор устройства не трогаем. */
    void setToken(String token) {
        if (token == null) {
            // Removing the key makes token() return null again.
            prefs.edit().remove(KEY_TOKEN).apply();
        } else {
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
    }
}
