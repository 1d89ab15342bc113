package in.ubee.private_;

/**
 * Receives each Step produced by a detector.
 */
public interface StepListener {
        void onStep(Step s);
}
