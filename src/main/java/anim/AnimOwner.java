package anim;

/**
 * Something that owns an animation set, such as a unit's view.
 */
public interface AnimOwner {
  Animation getAnimSet();
}
