package common;

import app.compat.PathBuilder;

/** How a shape's corner is drawn: each subclass writes its corner path into the builder. */
public abstract class Strategy {

    protected Strategy(base.InitToken token) {
    }

    public abstract void getCornerPath(float width, float height, PathBuilder builder);
}
