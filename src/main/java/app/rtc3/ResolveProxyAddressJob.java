/*
 * Coroutine body that normalizes an optional vhost and token, logs the attempt and asks
 * WhipHelper.resolveProxyAddress to resolve the proxy for the given QoeSignalMode. A blank proxy,
 * or any ordinary exception during resolution, yields null. A CancellationException is rethrown so
 * the surrounding coroutine still stops.
 */
package app.rtc3;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import java.util.concurrent.CancellationException;
import kotlin.jvm.functions.Function2;

/**
 * ProxyAddressResolver：解析代理地址，获取真实 IP。
 */
public final class ResolveProxyAddressJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String $address;
    public final String $token;
    public final String $proxy;
    public final QoeSignalMode $mode;
    public final SdkRequestIdentity $resolver;

    public ResolveProxyAddressJob(String str, String str2, String str3, QoeSignalMode appMode, SdkRequestIdentity myClockTimeLong, Continuation continuation) {
        super(2, continuation);
        this.$address = str;
        this.$token = str2;
        this.$proxy = str3;
        this.$mode = appMode;
        this.$resolver = myClockTimeLong;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ResolveProxyAddressJob(this.$address, this.$token, this.$proxy, this.$mode, this.$resolver, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Creates a fresh instance and returns whatever its body returns: the resolved result, or
        // null.
        return ((ResolveProxyAddressJob) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        String str = this.$address;
        // Trimmed values that end up empty become null, so blank input is treated like a missing
        // vhost. For example, " host " becomes "host", while "   " becomes null. The token below
        // follows the same rule.
        String obj2 = str != null ? kotlin.text.StringsKt.trim((CharSequence) str).toString() : null;
        if (obj2 == null || obj2.length() <= 0) {
            obj2 = null;
        }
        String str2 = this.$token;
        String obj3 = str2 != null ? kotlin.text.StringsKt.trim((CharSequence) str2).toString() : null;
        if (obj3 == null || obj3.length() <= 0) {
            obj3 = null;
        }
        String name = this.$mode.name();
        // For the log only, a missing vhost prints as empty text. The token itself is never
        // logged: only its source is, as "caller" when one was supplied and "generated" otherwise.
        String str3 = obj2 == null ? "" : obj2;
        String str4 = obj3 != null ? "caller" : "generated";
        StringBuilder sb = new StringBuilder();
        sb.append("开始解析真实IP").append(", proxy=").append(this.$proxy).append(", mode=").append(name).append(", vhost=").append(str3).append(", tokenSource=").append(str4);
        WhipHelper.logVerbose("ProxyAddressResolver", sb.toString());
        // When the proxy is blank, no resolution is attempted and the result is null.
        if (kotlin.text.StringsKt.isBlank(this.$proxy)) {
            return null;
        }
        try {
            return WhipHelper.resolveProxyAddress(this.$proxy, this.$mode, obj2, obj3, this.$resolver);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e2) {
            WhipHelper.logWarnWithThrowable("ProxyAddressResolver", "解析异常: " + e2.getMessage(), e2);
            return null;
        }
    }
}
