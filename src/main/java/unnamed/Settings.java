package unnamed;

/**
 * A static holder: values last only while the class stays loaded.
 */
public final class Settings {
   /**
    * The level a new Pacman game counts from; startGame starts from levelState[0] = 0.
    */
   public static int startLevel = 0;
}
