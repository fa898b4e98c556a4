/*
 * Robolectric tests of the feedback screen's send button. A filled comment is stored in
 * app_feedback with the missing name and mobile left null, and the screen then finishes. A failed
 * save shows the internal-error snackbar, and an empty comment is refused. In the last two cases
 * the button is enabled again afterwards. Each test seeds the device with Stage.device, clicks the
 * button found by layout position, and reads the database through RegisterTest.query.
 */
package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The button is found by position, as the last child of the layout that holds txtComment, so
     * adding a view after it in that layout would break every test here.
     */
    static Button send(feedback screen) {
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.txtComment).getParent();
        return (Button) form.getChildAt(form.getChildCount() - 1);
    }

    @Test
    public void feedbackIsSavedWithEmptyFieldsAsNullAndTheScreenCloses() throws Exception {
        Stage.device(Stage.ACTIVE);
        Stage.launch().findViewById(R.id.br).performClick();
        // Clicking the bottom-right home button starts the feedback screen; HomeTest.next takes
        // that started intent and Stage.follow turns it into the running activity.
        feedback screen = (feedback) Stage.follow(HomeTest.next());
        ((EditText) screen.findViewById(R.id.txtComment)).setText("Please add more bridal sets");

        send(screen).performClick();

        // isnull turns the absent name and mobile into the text null, so the row reads
        // company|device|null|null|comment.
        assertEquals("C01|" + Stage.ACTIVE + "|null|null|Please add more bridal sets", RegisterTest.query(
                "select compcode+'|'+imeino+'|'+isnull(name,'null')+'|'+isnull(mobno,'null')+'|'+comments from app_feedback where feedbackdate is not null"));
        assertEquals("Thank you for your valuable feedback.!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedSaveShowsInternalErrorAndTheButtonWorksAgain() throws Exception {
        Stage.device(Stage.ACTIVE);
        feedback screen = Robolectric.setupActivity(feedback.class);
        new allproc().checkDb();
        // Dropping the table after setup makes the insert on the click fail, which drives the
        // error path.
        allproc.cDb.createStatement().execute("drop table app_feedback");
        ((EditText) screen.findViewById(R.id.txtComment)).setText("Good service");

        send(screen).performClick();

        TextView bar = (TextView) screen.snackbar.getView().findViewById(R.id.snackbar_text);
        assertEquals(screen.getString(R.string.internalError), bar.getText().toString());
        assertFalse(screen.isFinishing());
        // The button must be usable again after the failure so the user can retry.
        assertTrue(send(screen).isEnabled());
    }

    @Test
    public void emptyCommentIsRefusedAndTheButtonWorksAgain() throws Exception {
        Stage.device(Stage.ACTIVE);
        feedback screen = Robolectric.setupActivity(feedback.class);
        EditText comment = (EditText) screen.findViewById(R.id.txtComment);
        Button send = send(screen);

        send.performClick();

        assertEquals("Comments Required", comment.getError().toString());
        // A count of zero proves the refused click wrote no row.
        assertEquals("0", RegisterTest.query("select count(*) from app_feedback"));
        assertFalse(screen.isFinishing());
        assertTrue(send.isEnabled());
    }
}
