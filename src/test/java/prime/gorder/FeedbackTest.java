package prime.gorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void emptyCommentIsRefusedAndTheButtonWorksAgain() {
        allproc.cDb = null;
        feedback screen = Robolectric.setupActivity(feedback.class);
        EditText comment = (EditText) screen.findViewById(R.id.txtComment);
        ViewGroup form = (ViewGroup) comment.getParent();
        Button send = (Button) form.getChildAt(form.getChildCount() - 1);

        send.performClick();

        assertEquals("Comments Required", comment.getError().toString());
        assertNull("no connection is made for a refused comment", allproc.cDb);
        assertFalse(screen.isFinishing());
        assertTrue(send.isEnabled());
    }
}
