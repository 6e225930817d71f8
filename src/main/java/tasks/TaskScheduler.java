package tasks;

/** The one scheduler that background work such as the connection pool's clean-up shares. */
public final class TaskScheduler {

    public static final TaskScheduler INSTANCE = new TaskScheduler();

    private TaskScheduler() {
    }
}
