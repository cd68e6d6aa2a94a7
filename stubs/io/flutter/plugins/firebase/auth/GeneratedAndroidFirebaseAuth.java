// Stand-in for firebase_auth's Pigeon types (io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth), a Flutter plugin that no registry serves.
package io.flutter.plugins.firebase.auth;

import io.flutter.plugin.common.BasicMessageChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GeneratedAndroidFirebaseAuth {
  private GeneratedAndroidFirebaseAuth() {}

  /** Which Firebase app (and tenant) a call is for. */
  public static final class AuthPigeonFirebaseApp {
    private final String appName;
    private final String tenantId;

    public AuthPigeonFirebaseApp(String appName, String tenantId) {
      this.appName = appName;
      this.tenantId = tenantId;
    }

    public String getAppName() { return appName; }
    public String getTenantId() { return tenantId; }
  }

  public interface Result<T> {
    void success(T result);

    void error(Throwable error);
  }

  /** Pigeon error reply: code, message and details. */
  static List<Object> wrapError(Throwable error) {
    List<Object> reply = new ArrayList<>();
    if (error instanceof FlutterFirebaseAuthPluginException) {
      reply.add(((FlutterFirebaseAuthPluginException) error).getCode());
    } else {
      reply.add(error.getClass().getSimpleName());
    }
    reply.add(error.getMessage());
    reply.add(null);
    return reply;
  }

  /** Declares the types Pigeon generates; its one message carries no work and is answered empty. */
  public interface GenerateInterfaces {
    static void a(GenerateInterfaces api, Object message, BasicMessageChannel.Reply<Object> reply) {
      List<Object> wrapped = new ArrayList<>();
      wrapped.add(null);
      reply.reply(wrapped);
    }
  }

  /** Finishes a multi-factor sign-in. */
  public interface MultiFactoResolverHostApi {
    void resolveSignIn(String resolverId, Map<String, Object> assertion, String totpAssertionId, Result<Object> result);

    /** Decodes the message's arguments, calls the API and replies with its result or error. */
    @SuppressWarnings("unchecked")
    static void b(MultiFactoResolverHostApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      List<Object> args = (List<Object>) message;
      api.resolveSignIn((String) args.get(0), (Map<String, Object>) args.get(1), (String) args.get(2), new Result<Object>() {
        @Override public void success(Object result) {
          List<Object> wrapped = new ArrayList<>();
          wrapped.add(result);
          reply.reply(wrapped);
        }

        @Override public void error(Throwable error) {
          reply.reply(wrapError(error));
        }
      });
    }
  }
}
