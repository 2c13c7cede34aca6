package tbs;

/** A launchable service that follows the activity's lifecycle. */
public interface LifecycleService extends LaunchableService, LifecycleFacade {
}
