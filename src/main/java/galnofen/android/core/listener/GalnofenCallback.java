package galnofen.android.core.listener;

/**
 * An app callback; Galnofen keeps one per callback type.
 */
public interface GalnofenCallback
{
}
