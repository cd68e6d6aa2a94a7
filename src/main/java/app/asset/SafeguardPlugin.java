/*
 * Implements the "safeguard" Flutter method channel, which maps six method names onto the Ralromex
 * SDK. The two status queries are answered at once from the static InitStatus, read under its
 * lock. The proxy lookup, init and network calls become SafeguardTask runs on one single-thread
 * executor, so they run one at a time in arrival order. Each task posts its reply back through
 * mainHandler. Because the state is static, every plugin instance and every InitListener share the
 * same init attempt.
 */
package app.asset;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StringFormat;

import com.pedro.common.socket.java.NamedThreadFactory;

public final class SafeguardPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * This is the one init status for the process, and the code here only reads or writes it while
     * holding its own monitor.
     */
    public static final InitStatus state;
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    public MethodChannel channel;

    static {
        InitStatus initial = new InitStatus();
        // -999 is what isInitDone reports while no attempt has finished, and each new attempt
        // resets merchantId to it.
        initial.merchantId = -999;
        state = initial;
        mainHandler = new Handler(Looper.getMainLooper());
        // With a single worker thread, queued SafeguardTask runs never overlap, so SDK calls from
        // this channel are serialised.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    }

    /**
     * Returns the value only when the arguments are a map and the value is a nonempty String.
     * Otherwise it answers the call with an invalid_arguments error and returns null, so a caller
     * that gets null must return without replying again.
     */
    public static String requireArgument(MethodCall call, String key, MethodChannel.Result result) {
        Object value = call.arguments instanceof Map ? call.argument(key) : null;
        if (value instanceof String && !((String) value).isEmpty()) {
            return (String) value;
        }
        result.error("invalid_arguments", StringFormat.concat("Safeguard requires a nonempty ", key, "."), null);
        return null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "safeguard");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.channel.setMethodCallHandler(null);
        this.channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The name is first mapped to an index. Any unlisted name keeps -1 and reaches
        // notImplemented.
        int method_index = -1;
        switch (call.method) {
            case "getInitializationResult":
                method_index = 0;
                break;
            case "getProxyTcpByDomain":
                method_index = 1;
                break;
            case "initAsync":
                method_index = 2;
                break;
            case "isInitDone":
                method_index = 3;
                break;
            case "onNetworkOn":
                method_index = 4;
                break;
            case "restartAllServer":
                method_index = 5;
                break;
        }
        switch (method_index) {
            case 0: {
                InitStatus status = state;
                Integer result_code = null;
                // getInitializationResult answers null until an attempt finishes, while isInitDone
                // answers -999 in that case.
                synchronized (status) {
                    if (status.finished) {
                        result_code = Integer.valueOf(status.merchantId);
                    }
                }
                result.success(result_code);
                return;
            }
            case 1: {
                String host_group = requireArgument(call, "group_name", result);
                if (host_group != null) {
                    // Action 0 is the proxy lookup. The Result is answered later from the main
                    // thread, not here.
                    executor.execute(new SafeguardTask(this, host_group, result, 0));
                    return;
                }
                return;
            }
            case 2: {
                String merchant_id = requireArgument(call, "appKey", result);
                if (merchant_id != null) {
                    // Action 2 is the init attempt, and the appKey travels as the task's string.
                    executor.execute(new SafeguardTask(this, merchant_id, result, 2));
                    return;
                }
                return;
            }
            case 3: {
                InitStatus status = state;
                Integer merchant_id = -999;
                synchronized (status) {
                    if (status.finished) {
                        merchant_id = status.merchantId;
                    }
                }
                result.success(merchant_id);
                return;
            }
            case 4:
                // Both network calls use action 1, and the task tells them apart by the method
                // name it receives as its string.
                executor.execute(new SafeguardTask(call.method, result, 1));
                return;
            case 5:
                executor.execute(new SafeguardTask(call.method, result, 1));
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
