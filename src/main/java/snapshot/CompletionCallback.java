/*
 * Function1 callback that completes a shared CompletableDeferred, with the behavior chosen by
 * kind. Kinds 0 and 1 forward a Boolean result, and any other kind turns a non-null Throwable into
 * a StopSignal.
 */
package snapshot;

import java.util.concurrent.CancellationException;

import app.service2.StopSignal;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CompletableDeferred;

public final class CompletionCallback implements Function1 {
  public final int kind;
  public final CompletableDeferred sink;

  public CompletionCallback(CompletableDeferred sink, int kind) {
    super();
    this.kind = kind;
    this.sink = sink;
  }

  public final Object invoke(Object p1) {
    switch (this.kind) {
      case 0: {
        boolean ok = ((Boolean) p1).booleanValue();
        this.sink.complete(Boolean.valueOf(ok));
        return Unit.INSTANCE;
      }
      case 1: {
        boolean ok = ((Boolean) p1).booleanValue();
        this.sink.complete(Boolean.valueOf(ok));
        return Unit.INSTANCE;
      }
      default: {
        // A null Throwable leaves sink untouched. A CancellationException gives the reason
        // "cancelled", and any other error gives its simple class name and message, such as an
        // IOException with message "x" giving "IOException: x".
        Throwable t = (Throwable) p1;
        if (t != null) {
          StopSignal signal =
              new StopSignal(
                  t instanceof CancellationException
                      ? "cancelled"
                      : t.getClass().getSimpleName() + ": " + t.getMessage());
          this.sink.complete(signal);
        }
        return Unit.INSTANCE;
      }
    }
  }
}
