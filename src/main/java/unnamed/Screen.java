package unnamed;

/**
 * Base for game screens; lifecycle hooks default to no-ops, only finish and pointer handling must
 * be implemented.
 */
public abstract class Screen {
   public void onEnter() {
   }

   public void onLeave() {
   }

   public void onPause() {
   }

   public void update() throws Exception {
   }

   public abstract boolean isFinished();

   public abstract void onPointer(int x, int y);
}
