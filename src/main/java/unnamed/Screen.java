package unnamed;

/**
 * Base for game screens; lifecycle hooks default to no-ops, only isPlaying and pointer handling must
 * be implemented.
 */
public abstract class Screen {
   public void release() {
   }

   public void paint() {
   }

   public void update() {
   }

   public void load() throws Exception {
   }

   public abstract boolean isPlaying();

   public abstract void onPointer(int x, int y);
}
