/*
 * States a request moves through, held in HttpRequest's state field.
 */
package in.ubee.private_;

public enum TaskState {
    INACTIVE,
    RUNNING,
    FINISHED,
    CANCELED
}
