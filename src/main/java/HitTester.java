public final class HitTester {
    // True once for each hit frame of the actor's current animation.
    public static boolean hitTest(Actor actor) {
        if (actor.hits[actor.anim][actor.frame] && actor.lastHitFrame != actor.frame) {
            actor.lastHitFrame = actor.frame;
            return true;
        }
        return false;
    }
}
