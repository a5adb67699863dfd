// Stand-in for the platform's form view contract (kd.bos.form).
package kd.bos.form;

/**
 * A page shown to the user.
 */
public interface IFormView {

    /**
     * The view that opened this one, or null.
     */
    IFormView getParentView();
}
