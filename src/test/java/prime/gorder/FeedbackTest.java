package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    static int feedbackRows() throws Exception {
        new allproc().checkDb();
        ResultSet rs = allproc.cDb.createStatement().executeQuery("select count(*) from app_feedback");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void emptyCommentIsRefusedAndTheButtonWorksAgain() throws Exception {
        Stage.device(Stage.ACTIVE);
        feedback screen = Robolectric.setupActivity(feedback.class);
        EditText comment = (EditText) screen.findViewById(R.id.txtComment);
        ViewGroup form = (ViewGroup) comment.getParent();
        Button send = (Button) form.getChildAt(form.getChildCount() - 1);

        send.performClick();

        assertEquals("Comments Required", comment.getError().toString());
        assertEquals(0, feedbackRows());
        assertFalse(screen.isFinishing());
        assertTrue(send.isEnabled());
    }
}
