package callback;

/** The same class under the name MainActivity uses; see contracts.ResultCallback. */
public class ResultCallback extends contracts.ResultCallback {

    public ResultCallback() {
        super();
    }

    public ResultCallback(int kind, Object target) {
        super(kind, target);
    }
}
