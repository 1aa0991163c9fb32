/*
 * Drives the to-do screens of MainActivity under Robolectric and checks both what the views show
 * and what the Firestore task documents hold. The view helpers chain: screen() takes the fragment
 * view in mainFragmentContainer, list() picks the RecyclerView that view holds, and row() searches
 * that list's attached children for a task text. Each test must assign main before calling any of
 * them. task() reads with Source.SERVER, so checks see what was written to the server rather than
 * a local cached copy.
 */
package com.drarevo.android

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

class TodoJobTest : AppTest() {
    /**
     * Lateinit, so calling screen(), list() or row() before a test assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    /**
     * A getter, so the reference is built on each use; it always points at the private tasks of
     * u-owner.
     */
    private val tasks get() = FirebaseFirestore.getInstance().collection("users/u-owner/tasks")
    private fun task(id: String) = await(tasks.document(id).get(Source.SERVER))
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)!!.requireView()
    /**
     * The open list has recyclerViewTodo and the completed list has recyclerViewCompleted; when
     * the first id is absent, findViewById returns null and the elvis tries the second.
     */
    private fun list() = screen().findViewById<RecyclerView?>(R.id.recyclerViewTodo) ?: screen().findViewById(R.id.recyclerViewCompleted)
    /**
     * Only rows currently attached as children are searched, so a task must be laid out to be
     * found; the task text also serves as the label given to until.
     */
    private fun row(task: String): View {
        var found: View? = null
        until(task) {
            // Open rows carry textTodoTask and completed rows carry textTodoTaskCompleted, so
            // either id is tried.
            found = list().children.firstOrNull { row ->
                (row.findViewById<TextView?>(R.id.textTodoTask) ?: row.findViewById(R.id.textTodoTaskCompleted)).text == task
            }
            // The lambda's result tells until whether to stop; found keeps the matching row for
            // the return.
            found != null
        }
        return found!!
    }

    // Job 16: private list, add within 1..1000 characters, copy, complete, completed list with restore and delete.
    @Test
    fun privateTodoList() {
        enterCompany()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_todo)
        // t1 is expected as the only open task of the owner, so the count is 1.
        row("Reorder 65 W chargers")
        assertEquals(1, list().adapter!!.itemCount)

        screen().findViewById<View>(R.id.fabAddTodo).performClick()
        until("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.editTextTodoTask)!!
        // Input of only spaces is refused: the field's error is set and the dialog stays open.
        input.setText("   ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter a task of up to 1000 characters.", input.error)
        // 9 + 992 = 1001 characters are typed, so the saved text is cut to 9 + 991 = 1000
        // characters.
        input.setText("Buy tape " + "x".repeat(992)) // the field keeps 1000 characters
        val text = "Buy tape " + "x".repeat(991)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("saved") { !dialog.isShowing }
        // A long click on the task text puts the text on the clipboard and shows a toast.
        row(text).findViewById<View>(R.id.textTodoTask).performLongClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        // single() fails if the added text was saved zero times or more than once.
        val added = await(tasks.whereEqualTo("text", text).get(Source.SERVER)).documents.single()
        assertEquals(listOf(false, "u-owner"), listOf(added.getBoolean("completed"), added.getString("createdBy")))

        // The open list holds t1 and the added task; archiving t1 takes the count from 2 to 1.
        row("Reorder 65 W chargers").findViewById<View>(R.id.buttonArchiveTodo).performClick()
        until("completed") { list().adapter!!.itemCount == 1 }
        assertEquals(true, task("t1").getBoolean("completed"))

        // Switches to the completed list, where t2 is already completed and t1 now is too.
        screen().findViewById<View>(R.id.buttonGlobalTrash).performClick()
        row("Count black mugs").findViewById<View>(R.id.buttonRestore).performClick()
        until("restored") { task("t2").getBoolean("completed") == false }
        row("Reorder 65 W chargers").findViewById<View>(R.id.buttonDelete).performClick()
        until("deleted") { !task("t1").exists() }
        // Once t2 is restored and t1 deleted, the completed list has no rows.
        assertEquals(0, list().adapter!!.itemCount)
    }

    // Company list (opened as a ToDo notification does): a member sees only tasks assigned to them, cannot add, pages of 25.
    @Test
    fun companyListForMember() {
        enterCompany("member@drarevo.test", "Member-Pass-2026!", "KRSXG5CTMVRXEZLU")
        val company = FirebaseFirestore.getInstance().collection("companies/c-demo/tasks")
        // Together with the task the row lookup below expects, these 25 make 26 tasks assigned to
        // the member, so a page of 25 leaves exactly one for the second page.
        for (i in 1..25) company.document("m$i").set(mapOf("text" to "Task $i", "completed" to false, "assigneeUid" to "u-member",
            "createdAt" to Date(System.currentTimeMillis() - 86_400_000L * 30 - i)))
        // The extras open the to-do screen on the company list of c-demo, in the way a to-do
        // notification tap would.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open_todo", true)
            .putExtra("todo_notification_scope", "company").putExtra("todo_notification_company", "c-demo")
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        row("Pack today's eBay orders")
        // A member gets no add button in the company list.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.fabAddTodo).visibility)
        assertEquals(25, list().adapter!!.itemCount)
        val more = screen().findViewById<TextView>(R.id.loadMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        until("second page") { list().adapter!!.itemCount == 26 }
        // The second page brings the last task, and loadMore is then hidden.
        assertEquals(View.GONE, more.visibility)
    }

    // TaskStore.change: a change based on a stale copy, or on a deleted task, is refused and writes nothing.
    @Test
    fun staleOrDeletedTasksAreNotChanged() {
        enterCompany()
        // The copy is taken before updatedAt is touched, which makes it stale.
        val item = TodoItem.from(task("t1"))
        await(tasks.document("t1").update("updatedAt", Date()))
        // The refusal is read from the task's exception, and the server copy must still have
        // completed false.
        val stale = TaskStore.change(item, true)
        until { stale.isComplete }
        assertEquals("This task changed. Reopen the list.", stale.exception?.message)
        assertEquals(false, task("t1").getBoolean("completed"))
        await(tasks.document("t1").delete())
        // t2's data is given under the id t1, which was just deleted; the change is refused and t2
        // itself must stay.
        val deleted = TaskStore.change(TodoItem.from(task("t2")).copy(id = "t1"), null)
        until { deleted.isComplete }
        assertEquals("This task was deleted. Reopen the list.", deleted.exception?.message)
        assertTrue(task("t2").exists())
        assertFalse(task("t1").exists())
    }
}
