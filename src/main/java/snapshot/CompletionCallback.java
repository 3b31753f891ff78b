package snapshot;

import java.util.concurrent.CancellationException;

import app.service2.StopSignal;

public final class CompletionCallback implements r7.l_2 {
  public final int kind;
  public final B7.n_2 sink;

  public CompletionCallback(B7.n_2 sink, int kind) {
    super();
    this.kind = kind;
    this.sink = sink;
  }

  public final Object a(Object p1) {
    // Kinds 0 and 1 pass the Boolean straight to sink. Any other kind treats the argument as a
    // throwable.
    switch (this.kind) {
      case 0: {
        boolean ok = ((Boolean) p1).booleanValue();
        this.sink.Q(Boolean.valueOf(ok));
        return e7.k.a;
      }
      case 1: {
        boolean ok = ((Boolean) p1).booleanValue();
        this.sink.Q(Boolean.valueOf(ok));
        return e7.k.a;
      }
      default: {
        Throwable t = (Throwable) p1;
        // A null throwable sends nothing. Cancellation is reported as "cancelled", and other
        // errors by the class simple name and message.
        if (t != null) {
          StopSignal signal =
              new StopSignal(
                  t instanceof CancellationException
                      ? "cancelled"
                      : util.Format.l(t.getClass().getSimpleName(), ": ", t.getMessage()));
          this.sink.Q(signal);
        }
        return e7.k.a;
      }
    }
  }
}
