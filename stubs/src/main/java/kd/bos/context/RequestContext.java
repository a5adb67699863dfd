// Stand-in for the platform's request context (kd.bos.context): an empty bean handed to background tasks.
package kd.bos.context;

/**
 * The context of the request a background task runs for. No caller reads anything from it, so it
 * carries nothing.
 */
public class RequestContext {
}
