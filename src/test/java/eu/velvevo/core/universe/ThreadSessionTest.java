package eu.velvevo.core.universe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserSystem;

import org.junit.jupiter.api.Test;

/** A run wrapped in the thread sessions of its universe, as the batches and periodic launches run on pooled threads. */
class ThreadSessionTest {

  @Test
  void aSessionFailingToStartLeavesThePooledThreadAsItWas() {
    Universe vUniverse = new Universe("threadSessions", null);
    int[] vStarts = {0};
    vUniverse.addThreadSession(new IThreadSession() {
      @Override
      public void startThreadSession() {
        if (vStarts[0]++ == 0) throw new IllegalStateException("database unavailable");
      }

      @Override
      public void endThreadSession() {
      }
    });
    UserSystem vPooledUser = new UserSystem("pooled");
    ThreadUser.setUser(new UserSystem("wrapper"));
    Runnable vRun = vUniverse.wrapThreadSession(() -> {});
    ThreadUser.setUser(vPooledUser);
    try {
      assertThrows(IllegalStateException.class, vRun::run);
      assertSame(vPooledUser, ThreadUser.getUser());
      assertFalse(vUniverse.isThreadSessionStarted());
      // The next run on this thread starts the sessions again.
      vRun.run();
      assertEquals(2, vStarts[0]);
    } finally {
      ThreadUser.setUser(null);
    }
  }
}
