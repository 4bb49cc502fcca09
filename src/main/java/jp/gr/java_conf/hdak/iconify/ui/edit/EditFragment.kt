package jp.gr.java_conf.hdak.iconify.ui.edit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import app.edit.filter.*
import app.icon.store.Icon
import app.icon.store.IconDao
import jp.gr.java_conf.hdak.iconify.R
import app.icon.ui.Lockable
import jp.gr.java_conf.hdak.iconify.ui.NavigationViewEx
import jp.gr.java_conf.hdak.iconify.util.addMarkIf
import jp.gr.java_conf.hdak.iconify.util.applyMask
import jp.gr.java_conf.hdak.iconify.util.getBitmap
import jp.gr.java_conf.hdak.iconify.util.scale
import jp.gr.java_conf.hdak.iconify.util.toBitmap
import jp.gr.java_conf.hdak.iconify.util.toIntOrDefault
import unnamed.*

/**
 * A simple [Fragment] subclass.
 */
class EditFragment : Fragment(), Lockable {

    /* Views */
    lateinit var root: View
    // Shows the view model's scaledBitmap, refreshed whenever fullLive emits; it is created in
    // onViewCreated on the tile background, so transparent pixels show the tile.
    lateinit var preview: ImageView

    // Background panel; switchToBackground and switchToForeground rebuild its drawable to show
    // whether it is the selected layer.
    lateinit var bgLayout: LinearLayout
    // Shows the bgLive bitmap; its size in pixels is taken from editor.bgSize when
    // buildEditorLayout runs, and a click opens the background image menu.
    lateinit var bgView: ImageView
    // Size and offset fields of the background layer; their listeners are built with field indices
    // 3, 4 and 5, and onViewCreated fills them from an icon passed in the arguments.
    lateinit var bgSizeEdit: EditText
    lateinit var bgOffsetXEdit: EditText
    lateinit var bgOffsetYEdit: EditText

    // Foreground panel, styled as unselected at first because layerIndex starts at 0.
    lateinit var fgLayout: LinearLayout
    lateinit var fgView: ImageView
    // Size and offset fields of the foreground layer, with listener indices 0, 1 and 2.
    lateinit var fgSizeEdit: EditText
    lateinit var fgOffsetXEdit: EditText
    lateinit var fgOffsetYEdit: EditText

    // Action button of the "other" block; addPickerSection, buildBlurSection and buildGraySection
    // each replace its text and click listener, so it runs whichever section was built last.
    lateinit var exButton: Button
    // Both buttons start disabled, and a layer switch that empties the stacks disables them again.
    lateinit var undoButton: Button
    lateinit var redoButton: Button

    // The colour "from" values. These are the only colour fields kept as properties, because the
    // picker writes the picked pixel into them and the companion exposes them.
    lateinit var rEditFrom: EditText
    lateinit var gEditFrom: EditText
    lateinit var bEditFrom: EditText
    lateinit var aEditFrom: EditText

    // Corner coordinates of the effective range, each limited to three digits by newChannelField;
    // isRangeFilled only checks that all four are non-empty.
    lateinit var rangeFromX: EditText
    lateinit var rangeFromY: EditText
    lateinit var rangeToX: EditText
    lateinit var rangeToY: EditText
    lateinit var isRangeEnabled: CheckBox
    lateinit var isRangeExclude: CheckBox

    // Taken from the activity in onViewCreated; navigationHandler is added to it there and removed
    // in onDestroyView.
    lateinit var navigationView: NavigationViewEx

    // Created against this fragment's own viewModelStore, so its state lives as long as this
    // fragment rather than the activity.
    lateinit var editViewModel: IconPreviewViewModel

    /* Display density and the common spacing in pixels */
    var density = 0f
    // Common gap of 9 dp in pixels, set in onCreateView; anything laid out before that would get
    // 0.
    var spacing = 0

    /* Read from the "unlock" preference */
    @JvmField var unlocked: Boolean = false

    // The result is decided before the user answers, because show() does not wait for the dialog;
    // a caller sees true exactly when the dialog was shown.
    override fun isLocked(): Boolean {
        // isSaved is true after a save and false while edits are pending. In the pending
        // case, ask before leaving; "yes" pops the back stack.
        if (!isSaved) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.message_not_saved).setPositiveButton(R.string.yes) { _, _ ->
                findNavController().popBackStack()
            }.setNegativeButton(R.string.no) { _, _ -> }
            builder.create().show()
        }
        return !isSaved
    }

    /* Undo & redo */
    @JvmField var undoStack: MutableList<Bitmap> = ArrayList()
    // History bitmaps for the selected layer only; switchToBackground and switchToForeground clear
    // both lists on every real switch, so no entry from one layer survives into editing of the
    // other.
    @JvmField var redoStack: MutableList<Bitmap> = ArrayList()

    /* Selected layer: 0 for the background, 1 for the foreground */
    var layerIndex = 0

    /* True while all changes are saved */
    @JvmField var isSaved = true

    /* Per-channel percent flags of the "to" values */
    @JvmField var rPercent = false
    // Like rPercent, these start false, which matches the empty labels the percent buttons start
    // with.
    @JvmField var gPercent = false
    @JvmField var bPercent = false
    @JvmField var aPercent = false

    // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 9.0 dp gives
    // 24.75 + 0.5 = 25.25, so 25 px. Until onCreateView sets density it is 0, and every result is
    // 0.
    fun dpToPx(dp: Double) = (dp * density + 0.5).toInt()

    // The orientation's ordinal is used as the LinearLayout orientation, so the Orientation enum
    // has to keep HORIZONTAL at 0 and VERTICAL at 1 to match LinearLayout's constants. The params
    // are plain ViewGroup.LayoutParams, which carry no weight; exLayout and undoRedoLayout replace
    // them afterwards for that reason.
    fun createLinearLayout(orientation: Orientation = Orientation.HORIZONTAL,
            width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = ViewGroup.LayoutParams.WRAP_CONTENT): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = orientation.ordinal
        layout.layoutParams = ViewGroup.LayoutParams(width, height)
        return layout
    }

    // Wrap-content label; callers that need accent text set the colour afterwards.
    fun createLabel(labelText: String): TextView {
        val view = TextView(context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        view.text = labelText
        return view
    }

    // The spacer is square, so the same gap appears whether the parent row is horizontal or
    // vertical.
    fun createSpacer(size: Int): Space {
        val space = Space(context)
        space.layoutParams = ViewGroup.LayoutParams(size, size)
        return space
    }

    // Builds a Button but declares TextView as the result type. The default size of about 29 ×
    // 32.7 dp is evaluated at each call, and zero padding lets one-character labels such as "5" or
    // "▾" fit the small box.
    fun createButton(label: String,
            width: Int = dpToPx(29.0), height: Int = dpToPx(32.7)): TextView {
        val button = Button(context)
        button.setPadding(0, 0, 0, 0)
        button.layoutParams = ViewGroup.LayoutParams(width, height)
        button.text = label
        return button
    }

    // Returns the horizontal row itself, so callers such as the colour rows can keep appending
    // views after the field.
    fun createLabeledField(labelText: String, text: EditText): LinearLayout {
        val layout = createLinearLayout()
        layout.addView(createLabel(labelText))
        layout.addView(text)
        return layout
    }

    // Accepts unsigned digits up to three characters, so values from 0 to 999; the size, range and
    // pick fields use it too and share that limit. The length filter is added to the field's
    // existing filters instead of replacing them. Only the first vararg value becomes the initial
    // text, and with no value the field stays empty.
    fun newChannelField(vararg values: Int): EditText {
        val text = EditText(context)
        text.layoutParams = ViewGroup.LayoutParams(
                dpToPx(50.9), ViewGroup.LayoutParams.WRAP_CONTENT)
        text.gravity = Gravity.END
        text.filters = arrayOf<InputFilter>(*text.filters, InputFilter.LengthFilter(3))
        text.inputType = InputType.TYPE_CLASS_NUMBER
        text.setSelectAllOnFocus(true)
        text.imeOptions = EditorInfo.IME_ACTION_DONE
        if (values.isNotEmpty()) {
            text.setText(values[0].toString())
        }
        return text
    }

    // Like newChannelField but signed and four characters long, and the minus sign counts toward
    // the length: "-999" to "9999".
    fun newOffsetField(vararg values: Int): EditText {
        val text = EditText(context)
        text.layoutParams = ViewGroup.LayoutParams(
            dpToPx(50.9), ViewGroup.LayoutParams.WRAP_CONTENT)
        text.gravity = Gravity.END
        text.filters = arrayOf<InputFilter>(*text.filters, InputFilter.LengthFilter(4))
        text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
        text.setSelectAllOnFocus(true)
        text.imeOptions = EditorInfo.IME_ACTION_DONE
        if (values.isNotEmpty()) {
            text.setText(values[0].toString())
        }
        return text
    }

    // Must run before onViewCreated. Density and spacing are set first because every later dpToPx
    // call depends on them, then the unlock flag, the view model and the inflated root.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        density = resources.displayMetrics.density
        spacing = dpToPx(9.0)
        // Read once per view creation; the lock-mark labels built with addMarkIf use it.
        unlocked = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("unlock", false)
        val application = requireActivity().application
        editViewModel = ViewModelProvider(this.viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)).get(IconPreviewViewModel::class.java)
        root = inflater.inflate(R.layout.fragment_edit, container, false)
        // Saves the editor state. An icon with id 0 is new: it gets the next id, a default name
        // when its name is empty, and is inserted. Any other id goes through archiveIcon. isSaved
        // is set before popping, so the unsaved prompts in isLocked and navigationHandler no
        // longer fire.
        root.findViewById<FloatingActionButton>(R.id.fab_edit).setOnClickListener {
            editViewModel.editor.let { icon ->
                // Save a icon
                val iconDao = IconDao(requireContext())
                if (icon.id == 0) {
                    icon.id = iconDao.nextId()
                    // For example, a new icon whose nextId is 12 and whose name is empty is stored
                    // as "icon12".
                    if (icon.name.isEmpty()) {
                        icon.name = "icon${icon.id}"
                    }
                    iconDao.insertIcon(icon)
                } else {
                    iconDao.archiveIcon(icon)
                }
                isSaved = true
                findNavController().popBackStack()
            }
        }
        return root

    }

    // Undoes the registration made in onViewCreated; without it the activity's navigation view
    // would keep a handler tied to this fragment after its view is gone.
    override fun onDestroyView() {
        navigationView.navigationHandlers.remove(navigationHandler)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    // Order matters here. buildEditorLayout creates the lateinit views that the LiveData observers
    // and the argument block write to, so it must run before both.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        navigationView = requireActivity().findViewById(R.id.nav_view)
        // The contains check keeps a single registration for this fragment even when its view is
        // created again.
        if (!navigationView.navigationHandlers.contains(navigationHandler)) {
            navigationView.navigationHandlers.add(navigationHandler)
        }

        view.setBackgroundColor(editViewModel.primaryColor)
        // Touching empty space hides the keyboard and moves focus to the touched view; the touch
        // counts as handled only when requestFocus succeeds.
        view.setOnTouchListener { v, _ ->
            hideKeyboardAndFocus(v)
        }
        val viewLayout = view.findViewById<LinearLayout>(R.id.viewLayout)
        preview = ImageView(context).apply {
            setBackgroundResource(R.drawable.tile)
        }
        // The minimum sizes are zeroed so that the explicit padding alone decides the button size;
        // ZoomClickListener gets 0 here and 1 for the down button.
        view.findViewById<Button>(R.id.upButton).apply {
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(29.0), dpToPx(3.6), dpToPx(29.0), dpToPx(3.6))
            setOnClickListener(ZoomClickListener(0, this@EditFragment))
        }
        view.findViewById<Button>(R.id.downButton).apply {
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(29.0), dpToPx(3.6), dpToPx(29.0), dpToPx(3.6))
            setOnClickListener(ZoomClickListener(1, this@EditFragment))
        }
        // preview is wrapped in its own horizontal layout before it is added.
        viewLayout.addView(
            createLinearLayout().apply {
                addView(preview)
            }
        )
        buildEditorLayout(view)

        // The emitted value is ignored; the preview always shows the view model's scaledBitmap
        // instead.
        editViewModel.fullLive.observe(viewLifecycleOwner, Observer {
            preview.setImageBitmap(editViewModel.scaledBitmap)
        })
        editViewModel.bgLive.observe(viewLifecycleOwner, Observer {
            bgView.setImageBitmap(it)
        })
        editViewModel.fgLive.observe(viewLifecycleOwner, Observer {
            fgView.setImageBitmap(it)
        })

        // Without an "icon" argument the view model keeps whatever editor it already holds. The
        // editor is replaced before publishBitmaps so the published bitmaps come from the loaded
        // icon, and the six fields are then overwritten with its sizes and offsets.
        arguments?.let {
            val icon = it.getParcelable<Icon>("icon")
            if (icon != null) {
                editViewModel.editor = icon
                editViewModel.publishBitmaps()

                bgSizeEdit.setText(icon.bgSize.toString())
                bgOffsetXEdit.setText(icon.bgOffsetX.toString())
                bgOffsetYEdit.setText(icon.bgOffsetY.toString())
                fgSizeEdit.setText(icon.fgSize.toString())
                fgOffsetXEdit.setText(icon.fgOffsetX.toString())
                fgOffsetYEdit.setText(icon.fgOffsetY.toString())
            }
        }
    }

    // A request code is a source base plus the layer: 2 for a document, 4 for a launcher icon, 8
    // for an icon pack, plus 0 for background or 1 for foreground. For example, pickIcon(1) sends
    // 5; 5 and 0xFFFE is 4 (launcher icon), and 5 and 1 is 1 (foreground), so the image is built
    // at fgSize and given to setForegroundBitmap. Cancelled results and a null intent change
    // nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var imageSize = editViewModel.editor.bgSize
        val fgImageSize = editViewModel.editor.fgSize

        if (resultCode != Activity.RESULT_OK) return
        // The lowest bit of the request code selects the layer, the other bits the source
        val requestType = requestCode and 0xFFFE
        // The callback takes the layer from the request code, not from layerIndex, so a result
        // lands in the layer that was passed to pickImage, pickIcon or pickIconPack; both branches
        // mark the icon unsaved.
        val callback: (Bitmap) -> Unit
        if ((requestCode and 1) == 0) {
            callback = { bitmap ->
                isSaved = false
                editViewModel.setBackgroundBitmap(bitmap)
            }
        } else {
            callback = { bitmap ->
                isSaved = false
                editViewModel.setForegroundBitmap(bitmap)
            }
            imageSize = fgImageSize
        }
        if (intent != null) {
            val bitmap: Bitmap
            when (requestType) {
                2 -> {
                    // getBitmap is given the result intent and the target size of the chosen
                    // layer.
                    bitmap = getBitmap(requireContext(), intent, imageSize)
                }
                4 -> {
                    val activity = requireActivity()

                    val pm = activity.packageManager
                    // The result intent names the chosen activity; resolving it and taking the
                    // first match gives the icon to load. If there is no match or no icon, an
                    // error snackbar appears and both layers stay unchanged.
                    val infos = pm.queryIntentActivities(intent, 0)
                    if (infos.isEmpty()) {
                        Snackbar.make(root, getString(R.string.snack_icon_err),
                            Snackbar.LENGTH_SHORT).show()
                        return
                    }
                    val icon = infos[0].loadIcon(pm)
                    if (icon == null) {
                        Snackbar.make(root, getString(R.string.snack_icon_err),
                            Snackbar.LENGTH_SHORT).show()
                        return
                    }
                    // Adaptive icons (API 26 and later) offer three choices: the whole icon, its
                    // background and its foreground. Each part is rendered at the icon's intrinsic
                    // width with the extra inset fraction, clipped by iconMask and scaled to
                    // imageSize. A missing part becomes a blank, fully transparent bitmap of
                    // imageSize.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
                        // The thumbnails are 72 dp whatever the layer size.
                        val pickerIconSize = dpToPx(72.0)
                        val fullIcon = icon.toBitmap(imageSize)
                        val extraInsetFraction = AdaptiveIconDrawable.getExtraInsetFraction()
                        val backgroundIcon =
                            if (icon.background != null) {
                                icon.background.toBitmap(icon.intrinsicWidth, extraInsetFraction)
                                    .applyMask(icon.iconMask).scale(imageSize)
                            } else {
                                Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
                            }
                        val foregroundIcon =
                            if (icon.foreground != null) {
                                icon.foreground.toBitmap(icon.intrinsicWidth, extraInsetFraction)
                                    .applyMask(icon.iconMask).scale(imageSize)
                            } else {
                                Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888)
                            }

                        val optionsLayout = createLinearLayout(Orientation.VERTICAL)
                        optionsLayout.gravity = Gravity.CENTER
                        val fullView = ImageView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(pickerIconSize, pickerIconSize)
                            setBackgroundResource(R.drawable.tile)
                            setImageBitmap(fullIcon)
                        }
                        val backgroundView = ImageView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(pickerIconSize, pickerIconSize)
                            setBackgroundResource(R.drawable.tile)
                            setImageBitmap(backgroundIcon)
                        }
                        val foregroundView = ImageView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(pickerIconSize, pickerIconSize)
                            setBackgroundResource(R.drawable.tile)
                            setImageBitmap(foregroundIcon)
                        }
                        optionsLayout.addView(createSpacer(dpToPx(16.0)))
                        val iconRow = createLinearLayout()
                        iconRow.addView(fullView)
                        iconRow.addView(createSpacer(dpToPx(16.0)))
                        iconRow.addView(backgroundView)
                        iconRow.addView(createSpacer(dpToPx(16.0)))
                        iconRow.addView(foregroundView)
                        optionsLayout.addView(iconRow)
                        optionsLayout.addView(createSpacer(dpToPx(16.0)))
                        // Tapping a thumbnail passes its bitmap to callback and dismisses the
                        // dialog; closing the dialog any other way applies nothing.
                        val dialog = AlertDialog.Builder(requireActivity()).apply {
                            setTitle(R.string.select_layer)
                            setView(optionsLayout)
                        }.create()

                        fullView.setOnClickListener {
                            callback(fullIcon)
                            dialog.dismiss()
                        }
                        backgroundView.setOnClickListener {
                            callback(backgroundIcon)
                            dialog.dismiss()
                        }
                        foregroundView.setOnClickListener {
                            callback(foregroundIcon)
                            dialog.dismiss()
                        }

                        dialog.show()

                        // Returns here because the choice is applied from the dialog; the shared
                        // callback(bitmap) below must not run for adaptive icons.
                        return
                    }
                    // Any other drawable becomes a single bitmap of imageSize.
                    bitmap = icon.toBitmap(imageSize)
                }
                8 -> {
                    // An icon pack result without an "icon" bitmap extra is ignored silently.
                    val iconImage = intent.getParcelableExtra<Bitmap>("icon") ?: return
                    bitmap = iconImage.scale(imageSize)
                }
                else -> return
            }
            // Reached only by the cases that built a bitmap; unknown request types have already
            // returned.
            callback(bitmap)
        }
    }

    /**
     * Handles the selection of a navigation item.
     */
    val navigationHandler = object : NavigationViewEx.ItemIdMatcher {
        // Returning true claims the item. The edit item is claimed because it is the current
        // screen. Settings is opened without asking about unsaved changes. Any other item brings
        // up the prompt only while edits are unsaved, and is claimed only then.
        override fun matches(id: Int): Boolean {
            when (id) {
                R.id.nav_edit -> return true
                R.id.nav_settings -> {
                    findNavController().navigate(R.id.action_nav_edit_to_nav_settings, null, null)
                    return true
                }
                else -> {
                    if (!isSaved) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage(R.string.message_not_saved).setPositiveButton(R.string.yes) { _, _ ->
                            findNavController().popBackStack()
                        }.setNegativeButton(R.string.no) { _, _ -> }
                        builder.create().show()
                    }
                    return !isSaved
                }
            }
        }
    }

    // Puts the blur options into the shared option layout and rebinds exButton to
    // GaussianBlurListener with the size button and sigma field. The size comes from a popup of 3,
    // 5 and 7, and the button starts at "5" to match item 2; sigma starts at 1.0565 and takes up
    // to six characters of decimal input.
    fun buildBlurSection(layout: LinearLayout) {
        val blurSigmaEdit = EditText(context).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
            layoutParams = ViewGroup.LayoutParams(
                dpToPx(69.0), ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.END
            setText("1.0565")
            filters = arrayOf<InputFilter>(*filters, InputFilter.LengthFilter(6))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSelectAllOnFocus(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            onFocusChangeListener = FocusLockListener(this@EditFragment)
            setOnTouchListener(TouchLockListener(this@EditFragment))
        }

        val blurSizeButton = createButton("5")
        val blurSizePopupMenu = PopupMenu(requireContext(), blurSizeButton)
        blurSizePopupMenu.menu.apply {
            add(1, 1, 1, "3")
            add(1, 2, 2, "5")
            add(1, 3, 3, "7")
        }
        blurSizePopupMenu.setOnMenuItemClickListener(
            PresetMenuListener(blurSizeButton, this, blurSigmaEdit))
        blurSizeButton.setOnClickListener(
            ShowMenuClickListener(blurSizePopupMenu, this, blurSigmaEdit))

        exButton.apply {
            text = context.getString(R.string.blur)
            setOnClickListener(GaussianBlurListener(this@EditFragment, blurSizeButton, blurSigmaEdit))
        }

        // Clearing first replaces the previous section instead of stacking rows under it.
        layout.removeAllViews()
        val blurRow = createLinearLayout()
        blurRow.addView(createSpacer(spacing))
        blurRow.addView(createLabel(addMarkIf("\uD83D\uDD12size", unlocked)))
        blurRow.addView(blurSizeButton)
        blurRow.addView(createSpacer(dpToPx(5.4)))
        blurRow.addView(createLabeledField("σ", blurSigmaEdit))
        layout.addView(blurRow)
    }

    // Same pattern as buildBlurSection, for grayscale: three weight fields whose defaults 0.299 +
    // 0.587 + 0.114 sum to exactly 1.000, and each focus listener gets its channel index 0, 1 or
    // 2.
    fun buildGraySection(layout: LinearLayout) {
        val redWeightEdit = EditText(context).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
            layoutParams = ViewGroup.LayoutParams(
                dpToPx(58.1), ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.END
            setText("0.299") // Approx (0.2989, 0.587, 0.114)
            filters = arrayOf<InputFilter>(*filters, InputFilter.LengthFilter(5))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSelectAllOnFocus(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            onFocusChangeListener = GrayscaleWeightFocusListener(0, this, this@EditFragment)
            setOnTouchListener(TouchLockListener(this@EditFragment))
        }

        val greenWeightEdit = EditText(context).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
            layoutParams = ViewGroup.LayoutParams(
                dpToPx(58.1), ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.END
            setText("0.587")
            filters = arrayOf<InputFilter>(*filters, InputFilter.LengthFilter(5))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSelectAllOnFocus(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            onFocusChangeListener = GrayscaleWeightFocusListener(1, this, this@EditFragment)
            setOnTouchListener(TouchLockListener(this@EditFragment))
        }

        val blueWeightEdit = EditText(context).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
            layoutParams = ViewGroup.LayoutParams(
                dpToPx(58.1), ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.END
            setText("0.114")
            filters = arrayOf<InputFilter>(*filters, InputFilter.LengthFilter(5))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSelectAllOnFocus(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
            onFocusChangeListener = GrayscaleWeightFocusListener(2, this, this@EditFragment)
            setOnTouchListener(TouchLockListener(this@EditFragment))
        }

        exButton.apply {
            text = context.getString(R.string.gray)
            setOnClickListener(GrayscaleListener(this@EditFragment, redWeightEdit, greenWeightEdit, blueWeightEdit))
        }

        layout.removeAllViews()
        val weightRow = createLinearLayout()
        weightRow.addView(createSpacer(spacing))
        // Only the R label carries the addMarkIf mark.
        weightRow.addView(createLabeledField(addMarkIf("\uD83D\uDD12R", unlocked), redWeightEdit))
        weightRow.addView(createSpacer(dpToPx(1.8)))
        weightRow.addView(createLabeledField("G", greenWeightEdit))
        weightRow.addView(createSpacer(dpToPx(1.8)))
        weightRow.addView(createLabeledField("B", blueWeightEdit))
        layout.addView(weightRow)
    }

    /*
     * Editor layout
     */
    fun buildEditorLayout(view: View) {
        // Builds the editing area into operationLayout from the XML. mainLayout holds operationRow
        // (the background and foreground panels side by side) above layerLayout, the framed block
        // with colour change, "other", undo/redo and range; bottomLayout is added empty. The eight
        // local diff and "to" fields reach the editing logic only through the listeners they are
        // passed to. exButton is created here before addPickerSection sets it up, so that order
        // has to stay.
        val operationRow = createLinearLayout(Orientation.HORIZONTAL,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val layerLayout = createLinearLayout(Orientation.VERTICAL,
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layerLayout.setPadding(dpToPx(1.8), dpToPx(1.8), dpToPx(1.8), dpToPx(1.8))
        // The frame's top inset of -1 moves its one-pixel top stroke outside the view, so the
        // frame opens toward the panel row above it.
        layerLayout.background = LayerDrawable(arrayOf(
            GradientDrawable().apply {
                setStroke(1, editViewModel.accentColor)
            })).apply {
            setLayerInset(0, 0, -1, 0, 0)
        }
        val bottomLayout = createLinearLayout(Orientation.VERTICAL)
        val operationLayout = view.findViewById<LinearLayout>(R.id.operationLayout)
        // Focusable in touch mode so that hideKeyboardAndFocus can move focus here and away from
        // an edit field.
        operationLayout.isFocusableInTouchMode = true
        operationLayout.setOnTouchListener { v, _ ->
            hideKeyboardAndFocus(v)
        }
        val mainLayout = createLinearLayout(Orientation.VERTICAL)
        mainLayout.addView(operationRow)
        mainLayout.addView(layerLayout)
        operationLayout.addView(mainLayout)
        operationLayout.addView(bottomLayout)

        // The image views take the layer sizes as raw pixels, not dp.
        val imageSize = editViewModel.editor.bgSize
        bgView = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(imageSize, imageSize)
            isClickable = true
            setBackgroundResource(R.drawable.tile)
        }

        // Item ids: 1 image, 2 icon, 3 icon pack, submenu 4 with fixed shapes 5 to 9, and 10
        // clear. Item 9 exists only on API 26 and later. ImageMenuListener gets layer 0.
        val imageMenu = PopupMenu(requireContext(), bgView)
        imageMenu.menu.apply {
            add(1, 1, 1, getString(R.string.menu_image))
            add(1, 2, 2, getString(R.string.menu_icon))
            add(1, 3, 3, addMarkIf(getString(R.string.menu_icon_pack), unlocked))
            addSubMenu(1, 4, 4, getString(R.string.menu_fixed)).apply {
                add(2, 5, 1, getString(R.string.menu_circle))
                add(2, 6, 2, getString(R.string.menu_circle_dark))
                add(2, 7, 3, getString(R.string.menu_rounded))
                add(2, 8, 4, getString(R.string.menu_rounded_dark))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    add(2, 9, 5, getString(R.string.menu_default))
                }
            }
            add(1, 10, 6, getString(R.string.menu_clear))
        }
        imageMenu.setOnMenuItemClickListener(ImageMenuListener(0, this))
        bgView.setOnClickListener(MenuOpenListener(0, this, imageMenu))

        // The size field reuses newChannelField, so sizes are limited to three digits; the focus
        // and editor-action listeners share field index 3.
        bgSizeEdit = newChannelField(imageSize).apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(3, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(3, this, this@EditFragment))
        }
        bgOffsetXEdit = newOffsetField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(4, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(4, this, this@EditFragment))
        }
        bgOffsetYEdit = newOffsetField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(5, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(5, this, this@EditFragment))
        }

        // Starts in the selected style, because layerIndex starts at 0: primary colour, with a
        // bottom inset of -1 that hides the bottom stroke. switchToBackground and
        // switchToForeground redraw the same two styles.
        bgLayout = createLinearLayout().apply {
            isFocusableInTouchMode = true
            setOnTouchListener(LayerTouchListener(1, this@EditFragment))
            setPadding(dpToPx(0.3), dpToPx(0.3), dpToPx(0.3), dpToPx(0.3))
            background = LayerDrawable(arrayOf(
                    GradientDrawable().apply {
                        setStroke(1, editViewModel.accentColor)
                        setColor(editViewModel.primaryColor)
                    })).apply {
                setLayerInset(0, 0, 0, 0, -1)
            }
        }
        bgLayout.addView(createSpacer(dpToPx(7.2)))

        val bgColumn = createLinearLayout(Orientation.VERTICAL)
        val bgLabel = createLabel("background").apply {
            setTextColor(editViewModel.accentColor)
        }
        bgColumn.addView(bgLabel)
        bgColumn.addView(createSpacer(dpToPx(3.6)))
        val bgImageRow = createLinearLayout()
        bgImageRow.addView(createSpacer(dpToPx(7.2)))
        bgImageRow.addView(bgView)
        bgImageRow.addView(createSpacer(dpToPx(10.8)))
        val bgImageSizeColumn = createLinearLayout(Orientation.VERTICAL)
        bgImageSizeColumn.addView(createLabel("size"))
        bgImageSizeColumn.addView(bgSizeEdit)
        bgImageRow.addView(bgImageSizeColumn)
        bgImageRow.addView(createSpacer(dpToPx(10.8)))
        bgColumn.addView(bgImageRow)
        bgColumn.addView(createSpacer(dpToPx(3.6)))
        val bgOffsetLabelRow = createLinearLayout()
        bgOffsetLabelRow.addView(createSpacer(dpToPx(7.2)))
        bgOffsetLabelRow.addView(createLabel("offset"))
        bgColumn.addView(bgOffsetLabelRow)
        val bgOffsetRow = createLinearLayout()
        bgOffsetRow.addView(createSpacer(dpToPx(10.8)))
        bgOffsetRow.addView(createLabeledField("X", bgOffsetXEdit))
        bgOffsetRow.addView(createSpacer(dpToPx(7.2)))
        bgOffsetRow.addView(createLabeledField("Y", bgOffsetYEdit))
        bgColumn.addView(bgOffsetRow)
        bgLayout.addView(bgColumn)
        operationRow.addView(bgLayout)

        val fgImageSize = editViewModel.editor.fgSize
        fgView = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(fgImageSize, fgImageSize)
            isClickable = true
            setBackgroundResource(R.drawable.tile)
        }
        val fgImageMenu = PopupMenu(requireContext(), fgView)
        // Here id 4 is clear, while in the background menu 4 is the fixed submenu and clear is 10;
        // both menus use the same listener class, with layer 1 here and 0 there.
        fgImageMenu.menu.apply {
            add(1, 1, 1, getString(R.string.menu_image))
            add(1, 2, 2, getString(R.string.menu_icon))
            add(1, 3, 3, addMarkIf(getString(R.string.menu_icon_pack), unlocked))
            add(1, 4, 4, getString(R.string.menu_clear))
        }
        fgImageMenu.setOnMenuItemClickListener(ImageMenuListener(1, this))
        fgView.setOnClickListener(MenuOpenListener(1, this, fgImageMenu))

        fgSizeEdit = newChannelField(fgImageSize).apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(0, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(0, this, this@EditFragment))
        }
        fgOffsetXEdit = newOffsetField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(1, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(1, this, this@EditFragment))
        }
        fgOffsetYEdit = newOffsetField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = ValueFocusListener(2, this, this@EditFragment)
            setOnEditorActionListener(EditActionListener(2, this, this@EditFragment))
        }

        // Starts in the unselected style: dark colour and all four strokes, with no inset.
        fgLayout = createLinearLayout().apply {
            isFocusableInTouchMode = true
            setOnTouchListener(LayerTouchListener(0, this@EditFragment))
            setPadding(1, 1, 1, 1)
            background = LayerDrawable(arrayOf(
                    GradientDrawable().apply {
                        setStroke(1, editViewModel.accentColor)
                        setColor(editViewModel.darkColor)
                    })).apply {
                setLayerInset(0, 0, 0, 0, 0)
            }
        }
        fgLayout.addView(createSpacer(dpToPx(7.2)))

        val fgColumn = createLinearLayout(Orientation.VERTICAL)
        val fgLabel = createLabel("foreground").apply {
            setTextColor(editViewModel.accentColor)
        }
        fgColumn.addView(fgLabel)
        fgColumn.addView(createSpacer(dpToPx(3.6)))
        val fgImageRow = createLinearLayout()
        fgImageRow.addView(createSpacer(dpToPx(7.2)))
        fgImageRow.addView(fgView)
        fgImageRow.addView(createSpacer(dpToPx(10.8)))
        val fgImageSizeColumn = createLinearLayout(Orientation.VERTICAL)
        fgImageSizeColumn.addView(createLabel("size"))
        fgImageSizeColumn.addView(fgSizeEdit)
        fgImageRow.addView(fgImageSizeColumn)
        fgImageRow.addView(createSpacer(dpToPx(10.8)))
        fgColumn.addView(fgImageRow)
        fgColumn.addView(createSpacer(dpToPx(3.6)))
        val fgOffsetLabelRow = createLinearLayout()
        fgOffsetLabelRow.addView(createSpacer(dpToPx(7.2)))
        fgOffsetLabelRow.addView(createLabel("offset"))
        fgColumn.addView(fgOffsetLabelRow)
        val fgOffsetRow = createLinearLayout()
        fgOffsetRow.addView(createSpacer(dpToPx(10.8)))
        fgOffsetRow.addView(createLabeledField("X", fgOffsetXEdit))
        fgOffsetRow.addView(createSpacer(dpToPx(7.2)))
        fgOffsetRow.addView(createLabeledField("Y", fgOffsetYEdit))
        fgColumn.addView(fgOffsetRow)
        fgLayout.addView(fgColumn)
        operationRow.addView(fgLayout)

        // LayerClickListener gets 0 for the background panel and 1 for the foreground one, the
        // same values that layerIndex uses.
        bgLayout.setOnClickListener(LayerClickListener(0, this))
        fgLayout.setOnClickListener(LayerClickListener(1, this))
        // The initial "from" colour is 255, 255, 255 with alpha empty; the diff fields and the
        // "to" alpha start empty too.
        rEditFrom = newChannelField(255).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        gEditFrom = newChannelField(255).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        bEditFrom = newChannelField(255).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        aEditFrom = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val rDiffEdit = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val gDiffEdit = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val bDiffEdit = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val aDiffEdit = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        // The initial "to" values are 71, 85 and 98.
        val rEditTo = newChannelField(71).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val gEditTo = newChannelField(85).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val bEditTo = newChannelField(98).apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val aEditTo = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }

        val colorDiffLayout = createLinearLayout(width = ViewGroup.LayoutParams.MATCH_PARENT)
        colorDiffLayout.addView(createSpacer(dpToPx(5.4)))
        val diffMainLayout = createLinearLayout(Orientation.VERTICAL, ViewGroup.LayoutParams.MATCH_PARENT)
        diffMainLayout.addView(createSpacer(dpToPx(3.6)))
        diffMainLayout.addView(createSpacer(dpToPx(5.4)))
        val changeColorButton = Button(diffMainLayout.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(7.2), dpToPx(7.2), dpToPx(7.2), dpToPx(7.2))
            setTextColor(editViewModel.accentColor)
            isAllCaps = false
            text = context.getString(R.string.change_color)
            // Receives the eight diff and "to" fields in channel order r, g, b, a, each diff field
            // before its "to" field; every listener below that takes them uses the same order.
            setOnClickListener(FilterApplyListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        diffMainLayout.addView(changeColorButton)

        val channelRow = createLinearLayout()
        channelRow.addView(createSpacer(spacing))
        val fromColumn = createLinearLayout(Orientation.VERTICAL)

        val rFromRow = createLabeledField("R", rEditFrom)
        rFromRow.addView(createSpacer(spacing))
        // The mode fields are declared further down, but they are set when the fragment is
        // constructed, so they already hold 1 here and the button starts labelled "±".
        val rModeButton = createButton(operatorNames[rOperatorMode])
        rModeButton.setOnClickListener(RedModeToggleListener(rModeButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        rFromRow.addView(rModeButton)
        rFromRow.addView(createSpacer(spacing))
        rFromRow.addView(rDiffEdit)
        fromColumn.addView(rFromRow)

        val gFromRow = createLabeledField("G", gEditFrom)
        gFromRow.addView(createSpacer(spacing))
        val gModeButton = createButton(operatorNames[gOperatorMode])
        gModeButton.setOnClickListener(GreenModeToggleListener(gModeButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        gFromRow.addView(gModeButton)
        gFromRow.addView(createSpacer(spacing))
        gFromRow.addView(gDiffEdit)
        fromColumn.addView(gFromRow)

        val bFromRow = createLabeledField("B", bEditFrom)
        bFromRow.addView(createSpacer(spacing))
        val bModeButton = createButton(operatorNames[bOperatorMode])
        bModeButton.setOnClickListener(BlueModeToggleListener(bModeButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        bFromRow.addView(bModeButton)
        bFromRow.addView(createSpacer(spacing))
        bFromRow.addView(bDiffEdit)
        fromColumn.addView(bFromRow)

        val aFromRow = createLabeledField("A", aEditFrom)
        aFromRow.addView(createSpacer(spacing))
        val aModeButton = createButton(operatorNames[aOperatorMode])
        aModeButton.setOnClickListener(AlphaModeToggleListener(aModeButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        aFromRow.addView(aModeButton)
        aFromRow.addView(createSpacer(spacing))
        aFromRow.addView(aDiffEdit)
        fromColumn.addView(aFromRow)

        channelRow.addView(fromColumn)
        channelRow.addView(createSpacer(dpToPx(5.4)))
        val labelExTo = createLinearLayout(Orientation.VERTICAL, height = ViewGroup.LayoutParams.MATCH_PARENT)
        labelExTo.gravity = Gravity.CENTER_VERTICAL
        labelExTo.addView(createLabel("to"))
        channelRow.addView(labelExTo)
        channelRow.addView(createSpacer(dpToPx(5.4)))

        val toColumn = createLinearLayout(Orientation.VERTICAL)
        val rToRow = createLinearLayout()
        rToRow.addView(rEditTo)
        rToRow.addView(createSpacer(spacing))
        // Starts with an empty label, in line with rPercent starting false.
        val rPercentButton = createButton("")
        rPercentButton.setOnClickListener(RedPercentToggleListener(rPercentButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        rToRow.addView(rPercentButton)
        toColumn.addView(rToRow)

        val gToRow = createLinearLayout()
        gToRow.addView(gEditTo)
        gToRow.addView(createSpacer(spacing))
        val gPercentButton = createButton("")
        gPercentButton.setOnClickListener(GreenPercentToggleListener(gPercentButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        gToRow.addView(gPercentButton)
        toColumn.addView(gToRow)

        val bToRow = createLinearLayout()
        bToRow.addView(bEditTo)
        bToRow.addView(createSpacer(spacing))
        val bPercentButton = createButton("")
        bPercentButton.setOnClickListener(PercentToggleListener(bPercentButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        bToRow.addView(bPercentButton)
        toColumn.addView(bToRow)

        val aToRow = createLinearLayout()
        aToRow.addView(aEditTo)
        aToRow.addView(createSpacer(spacing))
        val aPercentButton = createButton("")
        aPercentButton.setOnClickListener(AltPercentToggleListener(aPercentButton, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        aToRow.addView(aPercentButton)
        toColumn.addView(aToRow)

        channelRow.addView(toColumn)
        diffMainLayout.addView(channelRow)

        // Starts disabled because undoStack starts empty.
        undoButton = Button(diffMainLayout.context).apply {
            isAllCaps = false
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(14.5), dpToPx(12.7), dpToPx(14.5), dpToPx(12.7))
            text = context.getString(R.string.undo)
            isEnabled = false
            setOnClickListener(UndoListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        redoButton = Button(diffMainLayout.context).apply {
            isAllCaps = false
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(16.0), dpToPx(12.7), dpToPx(16.0), dpToPx(12.7))
            text = context.getString(R.string.redo)
            isEnabled = false
            setOnClickListener(RedoListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }

        // exLayout and undoRedoLayout each get weight 1, which needs LinearLayout.LayoutParams, so
        // they share the row's spare width equally and the undo/redo column sits right-aligned in
        // its part.
        val exRow = createLinearLayout(width = ViewGroup.LayoutParams.MATCH_PARENT)
        val exLayout = createLinearLayout()
        exLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        exButton = Button(exLayout.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(dpToPx(21.8), dpToPx(7.2), dpToPx(21.8), dpToPx(7.2))
        }
        // Option ids are 1 pick, 2 blur and 3 gray; EditMenuListener gets exOptionLayout so it can
        // rebuild that section.
        val exOptionPopupMenu = PopupMenu(requireContext(), exLayout)
        exOptionPopupMenu.menu.apply {
            add(1, 1, 1, getString(R.string.menu_pick))
            add(1, 2, 2, getString(R.string.menu_blur))
            add(1, 3, 3, getString(R.string.menu_gray))
        }
        val exColumn = createLinearLayout(Orientation.VERTICAL)
        exColumn.addView(createSpacer(dpToPx(5.4)))
        val exTitleRow = createLinearLayout()
        exTitleRow.addView(createSpacer(dpToPx(5.4)))
        exTitleRow.addView(createLabel("other").apply {
            setTextColor(editViewModel.accentColor)
        })
        exColumn.addView(exTitleRow)
        val exButtonRow = createLinearLayout()
        exButtonRow.addView(exButton)
        exButtonRow.addView(createSpacer(dpToPx(9.0)))
        val menuArrow = createButton("▾")
        menuArrow.setOnClickListener(MenuShowListener(exOptionPopupMenu, this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        exButtonRow.addView(menuArrow)
        exColumn.addView(exButtonRow)
        val exOptionLayout = createLinearLayout()
        exOptionPopupMenu.setOnMenuItemClickListener(EditMenuListener(
            exOptionLayout,
            exOptionPopupMenu,
            this,
            rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo
        ))
        // The picker is the section shown at start, so exButton begins as the pick action.
        addPickerSection(exOptionLayout)
        exColumn.addView(exOptionLayout)
        exLayout.addView(exColumn)
        exRow.addView(exLayout)

        val undoRedoLayout = createLinearLayout()
        undoRedoLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        undoRedoLayout.gravity = Gravity.RIGHT
        val undoRedoColumn = createLinearLayout(Orientation.VERTICAL)
        undoRedoColumn.addView(createSpacer(dpToPx(3.6)))
        undoRedoColumn.addView(undoButton)
        undoRedoColumn.addView(createSpacer(dpToPx(1.8)))
        undoRedoColumn.addView(redoButton)
        undoRedoLayout.addView(undoRedoColumn)
        exRow.addView(undoRedoLayout)
        diffMainLayout.addView(exRow)

        // The range fields take unsigned digits up to three characters, so each corner coordinate
        // runs from 0 to 999.
        val rangeRow = createLinearLayout(width = ViewGroup.LayoutParams.MATCH_PARENT)
        rangeFromX = newChannelField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = RangeFromXFocusListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo)
            setOnEditorActionListener(RangeFromXDoneListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        rangeFromY = newChannelField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = RangeFromYFocusListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo)
            setOnEditorActionListener(RangeFromYDoneListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        rangeToX = newChannelField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = RangeToXFocusListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo)
            setOnEditorActionListener(RangeToXDoneListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        rangeToY = newChannelField().apply {
            setPadding(paddingStart, 0, paddingEnd, paddingBottom)
            onFocusChangeListener = RangeToYFocusListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo)
            setOnEditorActionListener(RangeToYDoneListener(this@EditFragment,
                rDiffEdit, rEditTo, gDiffEdit, gEditTo, bDiffEdit, bEditTo, aDiffEdit, aEditTo))
        }
        val rangeColumn = createLinearLayout(Orientation.VERTICAL)
        rangeColumn.addView(createSpacer(dpToPx(3.6)))
        val rangeTitleRow = createLinearLayout()
        rangeTitleRow.addView(createSpacer(dpToPx(5.4)))
        rangeTitleRow.addView(createLabel("effective range").apply {
            setTextColor(editViewModel.accentColor)
        })
        rangeTitleRow.addView(createSpacer(dpToPx(10.8)))
        // isRangeEnabled and isRangeExclude get no listeners here; the companion exposes them.
        isRangeEnabled = CheckBox(rangeTitleRow.context).apply {
            text = context.getString(R.string.enable)
        }
        rangeTitleRow.addView(isRangeEnabled)
        rangeTitleRow.addView(createSpacer(dpToPx(10.8)))
        isRangeExclude = CheckBox(rangeTitleRow.context).apply {
            text = context.getString(R.string.exclude)
        }
        rangeTitleRow.addView(isRangeExclude)
        rangeColumn.addView(rangeTitleRow)
        val rangeSubLayout = createLinearLayout()
        rangeSubLayout.addView(createSpacer(spacing))
        val rangeFields = createLinearLayout()
        rangeFields.gravity = Gravity.CENTER_VERTICAL
        rangeFields.addView(createLabeledField("X", rangeFromX))
        rangeFields.addView(createSpacer(dpToPx(5.4)))
        rangeFields.addView(createLabeledField("Y", rangeFromY))
        rangeFields.addView(createSpacer(dpToPx(5.4)))
        rangeFields.addView(createLabel("to"))
        rangeFields.addView(createSpacer(dpToPx(5.4)))
        rangeFields.addView(createLabeledField("X", rangeToX))
        rangeFields.addView(createSpacer(dpToPx(5.4)))
        rangeFields.addView(createLabeledField("Y", rangeToY))
        rangeSubLayout.addView(rangeFields)
        rangeColumn.addView(rangeSubLayout)
        rangeColumn.addView(createSpacer(dpToPx(5.4)))
        rangeRow.addView(rangeColumn)
        diffMainLayout.addView(rangeRow)
        colorDiffLayout.addView(diffMainLayout)
        layerLayout.addView(colorDiffLayout)
    }

    // Takes the current value of the selected layer's LiveData and returns a mutable ARGB_8888
    // copy, so edits never touch the published bitmap. The !! throws if that layer has no bitmap
    // yet.
    fun getLayerBitmapCopy(): Bitmap {
        val bitmap = (if (layerIndex == 0) editViewModel.bgLive else editViewModel.fgLive).value
        return bitmap!!.copy(Bitmap.Config.ARGB_8888, true)
    }

    // The pick fields start empty. Pressing the action reads the pixel at (X, Y) of the selected
    // layer, scaled to that layer's size, into the four "from" fields.
    fun addPickerSection(layout: LinearLayout) {
        val pickX = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        val pickY = newChannelField().apply {
            setPadding(paddingStart, dpToPx(1.8), paddingEnd, paddingBottom)
        }
        exButton.apply {
            text = context.getString(R.string.pick)
            setOnClickListener {
                val size =
                        if (layerIndex == 0) editViewModel.editor.bgSize
                        else editViewModel.editor.fgSize
                // Int.MAX_VALUE is the fallback passed to toIntOrDefault; as the largest Int it
                // can never pass the bound check below, and negative input cannot be typed.
                val px = pickX.toIntOrDefault(Int.MAX_VALUE)
                val py = pickY.toIntOrDefault(Int.MAX_VALUE)
                // Example: with bgSize 108, X 50 and Y 120 fail because 120 is not below 108, so
                // the pick error appears; X 50 and Y 107 read the pixel.
                if (px < size && py < size) {
                    // Scaled to size so the picked coordinates match the layer's pixel size.
                    val bitmap = getLayerBitmapCopy().scale(size)
                    // The stored (premultiplied) channels, as the colour change reads them,
                    // whatever byte order the pixel memory has.
                    bitmap.isPremultiplied = false
                    val color = bitmap.getPixel(px, py)
                    rEditFrom.setText(Color.red(color).toString())
                    gEditFrom.setText(Color.green(color).toString())
                    bEditFrom.setText(Color.blue(color).toString())
                    aEditFrom.setText(Color.alpha(color).toString())
                } else {
                    Snackbar.make(layout, getString(R.string.snack_pick_err), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
        layout.removeAllViews()
        val pickRow = createLinearLayout()
        pickRow.addView(createSpacer(spacing))
        pickRow.addView(createLabeledField("X", pickX))
        pickRow.addView(createSpacer(dpToPx(7.2)))
        pickRow.addView(createLabeledField("Y", pickY))
        layout.addView(pickRow)
    }

    // These index operatorNames, so valid values are 0 to 3; all channels start at 1, shown as
    // "±".
    @JvmField var rOperatorMode = 1
    @JvmField var gOperatorMode = 1
    @JvmField var bOperatorMode = 1
    @JvmField var aOperatorMode = 1
    // Entry 0 is an empty label.
    @JvmField val operatorNames = arrayOf("", "±", "+", "-")

    // Checks only that the fields are non-empty; it does not check that they are numbers, that the
    // corners are in order, or that they fall inside the image.
    fun isRangeFilled(): Boolean {
        return rangeFromX.text.isNotEmpty() && rangeFromY.text.isNotEmpty()
            && rangeToX.text.isNotEmpty() && rangeToY.text.isNotEmpty()
    }

    // Does nothing when the background is already selected. Otherwise it empties both history
    // stacks and disables their buttons, since their bitmaps belong to the other layer, then
    // restyles the panels. The background gets the primary colour with its bottom stroke pushed
    // out by the -1 inset; the foreground gets the dark colour with a full border.
    fun switchToBackground() {
        if (layerIndex != 0) {
            undoStack.clear()
            undoButton.isEnabled = false
            redoStack.clear()
            redoButton.isEnabled = false
            layerIndex = 0
            bgLayout.background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setStroke(1, editViewModel.accentColor)
                    setColor(editViewModel.primaryColor)
                })).apply {
                setLayerInset(0, 0, 0, 0, -1)
            }
            fgLayout.background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setStroke(1, editViewModel.accentColor)
                    setColor(editViewModel.darkColor)
                })).apply {
                setLayerInset(0, 0, 0, 0, 0)
            }
        }
    }

    // Mirror of switchToBackground for layer 1, with the two panel styles swapped.
    fun switchToForeground() {
        if (layerIndex != 1) {
            undoStack.clear()
            undoButton.isEnabled = false
            redoStack.clear()
            redoButton.isEnabled = false
            layerIndex = 1
            fgLayout.background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setStroke(1, editViewModel.accentColor)
                    setColor(editViewModel.primaryColor)
                })).apply {
                setLayerInset(0, 0, 0, 0, -1)
            }
            bgLayout.background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    setStroke(1, editViewModel.accentColor)
                    setColor(editViewModel.darkColor)
                })).apply {
                setLayerInset(0, 0, 0, 0, 0)
            }
        }
    }

    // Marks the icon unsaved and republishes the bitmaps with the new size; setFgSize does the
    // same for the foreground.
    fun setBgSize(newSize: Int) {
        isSaved = false
        editViewModel.editor.bgSize = newSize
        editViewModel.publishBitmaps()
    }

    fun setFgSize(newSize: Int) {
        isSaved = false
        editViewModel.editor.fgSize = newSize
        editViewModel.publishBitmaps()
    }

    // Chooses the layer by layerIndex, unlike onActivityResult, which goes by the request code.
    fun setLayerBitmap(bitmap: Bitmap) {
        isSaved = false
        if (layerIndex == 0) {
            editViewModel.setBackgroundBitmap(bitmap)
        } else {
            editViewModel.setForegroundBitmap(bitmap)
        }
    }

    // HIDE_NOT_ALWAYS leaves a keyboard open if the user opened it explicitly; the requestFocus
    // result becomes the touch listeners' handled flag.
    fun hideKeyboardAndFocus(view: View): Boolean {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        return view.requestFocus()
    }

    // Request code 2 for the background and 3 for the foreground; onActivityResult decodes it.
    fun pickImage(layer: Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, layer + 2)
    }

    // Asks the system to pick a launcher activity; the request code is 4 or 5, and
    // onActivityResult turns the chosen activity into its icon.
    fun pickIcon(layer: Int) {
        val intent = Intent(Intent.ACTION_PICK_ACTIVITY)
        val launcherIntent = Intent(Intent.ACTION_MAIN)
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.putExtra(Intent.EXTRA_INTENT, launcherIntent)
        startActivityForResult(intent, layer + 4)
    }

    // Opens a chooser for the icon-pick action; the request code is 8 or 9, and onActivityResult
    // expects the result to carry an "icon" bitmap extra.
    fun pickIconPack(layer: Int) {
        startActivityForResult(Intent.createChooser(Intent("org.adw.launcher.icons.ACTION_PICK_ICON"),
            getString(R.string.title_chooser)), layer + 8)
    }

    /* The static forms that the Java listeners call */
    companion object {
        /**
         * Each entry forwards to the instance member of the same name, so the rules above apply
         * unchanged; the view getters throw if called before onViewCreated has set the lateinit
         * views.
         */
        @JvmStatic fun getEditViewModel(f: EditFragment) = f.editViewModel
        @JvmStatic fun getPreviewView(f: EditFragment) = f.preview
        @JvmStatic fun getUndoButton(f: EditFragment) = f.undoButton
        @JvmStatic fun getRedoButton(f: EditFragment) = f.redoButton
        @JvmStatic fun getREditFrom(f: EditFragment) = f.rEditFrom
        @JvmStatic fun getGEditFrom(f: EditFragment) = f.gEditFrom
        @JvmStatic fun getBEditFrom(f: EditFragment) = f.bEditFrom
        @JvmStatic fun getAEditFrom(f: EditFragment) = f.aEditFrom
        @JvmStatic fun getRangeFromX(f: EditFragment) = f.rangeFromX
        @JvmStatic fun getRangeFromY(f: EditFragment) = f.rangeFromY
        @JvmStatic fun getRangeToX(f: EditFragment) = f.rangeToX
        @JvmStatic fun getRangeToY(f: EditFragment) = f.rangeToY
        @JvmStatic fun getRangeEnabledBox(f: EditFragment) = f.isRangeEnabled
        @JvmStatic fun getRangeExcludeBox(f: EditFragment) = f.isRangeExclude
        /**
         * Checks presence only, as in the instance method.
         */
        @JvmStatic fun isRangeFilled(f: EditFragment) = f.isRangeFilled()
        /**
         * Throws when the selected layer has no bitmap yet.
         */
        @JvmStatic fun getLayerBitmapCopy(f: EditFragment) = f.getLayerBitmapCopy()
        /**
         * Marks the icon unsaved and targets the layer chosen by layerIndex.
         */
        @JvmStatic fun setLayerBitmap(f: EditFragment, bitmap: Bitmap) = f.setLayerBitmap(bitmap)
        @JvmStatic fun setBgSize(f: EditFragment, newSize: Int) = f.setBgSize(newSize)
        @JvmStatic fun setFgSize(f: EditFragment, newSize: Int) = f.setFgSize(newSize)
        /**
         * On a real switch these clear both history stacks.
         */
        @JvmStatic fun switchToBackground(f: EditFragment) = f.switchToBackground()
        @JvmStatic fun switchToForeground(f: EditFragment) = f.switchToForeground()
        @JvmStatic fun hideKeyboardAndFocus(f: EditFragment, view: View) = f.hideKeyboardAndFocus(view)
        /**
         * Each of these replaces the option layout's contents and rebinds exButton.
         */
        @JvmStatic fun addPickerSection(f: EditFragment, layout: LinearLayout) = f.addPickerSection(layout)
        @JvmStatic fun buildBlurSection(f: EditFragment, layout: LinearLayout) = f.buildBlurSection(layout)
        @JvmStatic fun buildGraySection(f: EditFragment, layout: LinearLayout) = f.buildGraySection(layout)
    }

}
