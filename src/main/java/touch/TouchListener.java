package touch;

/**
 * A view that follows the finger. Registered through EngineWidgetRoot.addClickaleView, it gets
 * every down and move in container coordinates.
 */
public interface TouchListener {
    void onTouchDown(float x, float y);

    void onTouchMove(float x, float y);
}
