package com.drarevo.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source

/** Server-backed TODO list; the completed-task list subclasses it. */
open class TodoFragment : Fragment() {
    /**
     * Tasks in display order; the adapter reads this list directly, and each change to it is
     * followed by setBusy, whose notifyDataSetChanged redraws the rows.
     */
    private val items = mutableListOf<TodoItem>()
    private lateinit var adapter: TodoAdapter
    /**
     * Last document of the newest page, passed to TaskStore.query as the paging cursor; null means
     * start from the first page.
     */
    private var after: DocumentSnapshot? = null
    private var more = true
    private var busy = false
    private var addDialog: AlertDialog? = null
    /**
     * Incremented in onDestroyView; each request captures it so its callback can tell whether the
     * view it started on is gone.
     */
    private var generation = 0
    private val scope: String get() = arguments?.getString("scope") ?: "private"
    /**
     * Reads CompanySession.require() on every access.
     */
    private val manager: Boolean get() = CompanySession.require().role in listOf("owner", "admin")
    private val completed: Boolean get() = this is TodoCompletedFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(if (completed) R.layout.fragment_todo_completed else R.layout.fragment_todo_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fields outlive the view when the fragment returns from the back stack; without this
        // reset, after would skip the first page, and busy could stay true from a request whose
        // callback was dropped.
        items.clear(); after = null; more = true; busy = false
        adapter = TodoAdapter()
        view.findViewById<RecyclerView>(if (completed) R.id.recyclerViewCompleted else R.id.recyclerViewTodo).apply {
            layoutManager = LinearLayoutManager(context); adapter = this@TodoFragment.adapter
        }
        if (!completed) {
            view.findViewById<FloatingActionButton>(R.id.fabAddTodo).setOnClickListener {
                // Repeats the visibility rule below, so a click is ignored whenever adding is not
                // allowed.
                if (!busy && (scope == "private" || manager)) showAdd()
            }
            view.findViewById<FloatingActionButton>(R.id.fabAddTodo).visibility =
                if (scope == "private" || manager) View.VISIBLE else View.GONE
            view.findViewById<FloatingActionButton>(R.id.buttonGlobalTrash).setOnClickListener {
                // The completed list gets the same scope through its arguments.
                if (!busy) parentFragmentManager.beginTransaction().replace(R.id.mainFragmentContainer,
                    TodoCompletedFragment().apply { arguments = Bundle().apply { putString("scope", scope) } })
                    .addToBackStack(null).commit()
            }
        }
        view.findViewById<Button>(R.id.loadMore).setOnClickListener { load() }
        load()
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.title = when {
            completed -> "Completed tasks"
            scope == "company" -> "Company ToDo"
            else -> "ToDo"
        }
    }

    // A callback only applies while the same view, generation and company are still active.
    private fun current(view: View?, version: Int, company: CompanyContext) =
        view === this.view && version == generation && CompanySession.isCurrent(company)

    private fun setBusy(active: Boolean) {
        busy = active
        val root = view ?: return
        root.findViewById<View>(R.id.taskProgress).visibility = if (active) View.VISIBLE else View.GONE
        root.findViewById<Button>(R.id.loadMore).isEnabled = !active
        if (!completed) {
            root.findViewById<View>(R.id.fabAddTodo).isEnabled = !active
            root.findViewById<View>(R.id.buttonGlobalTrash).isEnabled = !active
        }
        adapter.notifyDataSetChanged()
    }

    private fun load() {
        // Returns when a request is running, the last page was short, or the company is no longer
        // current.
        if (busy || !more || !CompanySession.isCurrent()) return
        val root = view ?: return
        val company = CompanySession.require(); val version = generation
        setBusy(true)
        TaskStore.query(completed, after, scope).get(Source.SERVER).addOnSuccessListener { page ->
            if (!current(root, version, company)) return@addOnSuccessListener
            // Skips ids already shown, such as a task that showAdd inserted at the top and that
            // also arrives in a later page.
            val known = items.map { it.id }.toSet()
            items += page.documents.filterNot { it.id in known }.map { TodoItem.from(it, scope) }
            // An empty page keeps the earlier cursor.
            after = page.documents.lastOrNull() ?: after
            // A full page of 25 keeps the button visible; a page of 12 hides it. If exactly 25
            // remain, the next load returns 0 documents and then hides it.
            more = page.size() == 25
            setBusy(false); status(); root.findViewById<Button>(R.id.loadMore).apply {
                text = "Load more"; visibility = if (more) View.VISIBLE else View.GONE
            }
        }.addOnFailureListener { error ->
            if (!current(root, version, company)) return@addOnFailureListener
            setBusy(false)
            root.findViewById<TextView>(R.id.listStatus).apply {
                // after and more are left as they were, so Retry repeats the same query.
                text = error.message ?: "Could not load tasks."
                visibility = View.VISIBLE
            }
            root.findViewById<Button>(R.id.loadMore).apply { text = "Retry"; visibility = View.VISIBLE }
        }
    }

    /**
     * Shows the empty message only when items is empty; the wording depends on the variant and,
     * for company scope, on the role.
     */
    private fun status() = view?.findViewById<TextView>(R.id.listStatus)?.run {
        text = when {
            completed -> "No completed tasks."
            scope == "company" && !manager -> "No company tasks assigned to you."
            else -> "No tasks."
        }
        visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showAdd() {
        // The captured view, company and generation tie the save result to the list that opened
        // the dialog.
        val root = view ?: return; val company = CompanySession.require(); val version = generation
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_todo, null)
        val input = dialogView.findViewById<EditText>(R.id.editTextTodoTask)
        val dialog = AlertDialog.Builder(requireContext()).setTitle("Add task").setView(dialogView)
            .setPositiveButton("Add", null).setNegativeButton("Cancel", null).create()
        addDialog = dialog
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                // Checked on the trimmed text, so surrounding spaces neither count toward 1000 nor
                // make an empty task valid.
                if (text.isBlank() || text.length > 1000) {
                    input.error = "Enter a task of up to 1000 characters."; return@setOnClickListener
                }
                if (!current(root, version, company) || busy) return@setOnClickListener
                setBusy(true); dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                // The button stays disabled and the dialog cannot be cancelled until the save
                // completes.
                dialog.setCancelable(false)
                TaskStore.add(text, scope).addOnSuccessListener { document ->
                    if (!current(root, version, company)) { dialog.dismiss(); return@addOnSuccessListener }
                    // The new task goes to the top of the list, not into the position the server
                    // order would give it.
                    items.add(0, TodoItem.from(document, scope)); setBusy(false); status(); dialog.dismiss()
                }.addOnFailureListener { error ->
                    if (!current(root, version, company)) { dialog.dismiss(); return@addOnFailureListener }
                    // The dialog stays open with the error, so the user can edit and try again.
                    setBusy(false); dialog.setCancelable(true)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    input.error = error.cause?.message ?: error.message ?: "Could not save task."
                }
            }
        }
        dialog.show()
    }

    /**
     * The value passed to TaskStore.change is null when deleting, true when completing and false
     * when restoring; on success the row is removed by id, because the task then leaves the list
     * shown here.
     */
    private fun change(item: TodoItem, restore: Boolean = false, delete: Boolean = false) {
        if (busy || !CompanySession.isCurrent()) return
        val root = view ?: return; val company = CompanySession.require(); val version = generation
        setBusy(true)
        TaskStore.change(item, if (delete) null else !restore).addOnSuccessListener {
            if (!current(root, version, company)) return@addOnSuccessListener
            items.removeAll { it.id == item.id }; setBusy(false); status()
        }.addOnFailureListener { error ->
            if (!current(root, version, company)) return@addOnFailureListener
            setBusy(false)
            Toast.makeText(context, error.cause?.message ?: error.message ?: "Could not update task.",
                Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroyView() {
        // Runs before the dialog is dismissed, so callbacks still pending fail current and do not
        // touch the old view.
        generation++
        addDialog?.dismiss(); addDialog = null
        super.onDestroyView()
    }

    private inner class TodoAdapter : RecyclerView.Adapter<TodoAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
            layoutInflater.inflate(if (completed) R.layout.list_item_todo_completed else R.layout.list_item_todo, parent, false)
        )
        override fun getItemCount(): Int = items.size
        /**
         * Buttons are disabled while busy; setBusy calls notifyDataSetChanged, so every row is
         * rebound when busy changes.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(if (completed) R.id.textTodoTaskCompleted else R.id.textTodoTask).apply {
                text = item.task
                setOnLongClickListener {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("task", item.task)); Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show(); true
                }
            }
            if (completed) {
                holder.itemView.findViewById<ImageButton>(R.id.buttonRestore).apply {
                    isEnabled = !busy; setOnClickListener { change(item, restore = true) }
                }
                holder.itemView.findViewById<ImageButton>(R.id.buttonDelete).apply {
                    // Delete uses the same rule as adding: any private task, or a company task
                    // when the role is owner or admin.
                    visibility = if (scope == "private" || manager) View.VISIBLE else View.GONE
                    isEnabled = !busy; setOnClickListener { change(item, delete = true) }
                }
            } else {
                holder.itemView.findViewById<ImageButton>(R.id.buttonArchiveTodo).apply {
                    isEnabled = !busy; contentDescription = "Complete task"; setOnClickListener { change(item) }
                }
            }
        }
    }
}
