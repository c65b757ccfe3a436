import app.AppBase;

public class Main extends AppBase {

    public static boolean paused;
}
