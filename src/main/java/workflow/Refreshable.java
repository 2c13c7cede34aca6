package workflow;

/**
 * A scene that can bring its content up to date; the canvas asks every such scene on screen after
 * the app resumes from a long pause.
 */
public interface Refreshable {

    void refresh();
}
