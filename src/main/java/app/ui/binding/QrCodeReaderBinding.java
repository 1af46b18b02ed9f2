/*
 * Binds the views of the fragment_site_setup_qr_code_reader layout to typed fields, either by
 * inflating that layout or by wrapping a root that is already inflated. Both inflate overloads end
 * in bind, which looks up fourteen child views in a fixed order. It then either builds the binding
 * or throws an exception naming the first id it could not find. An instance keeps the root and two
 * of those views, the graphic overlay and the camera preview; bind requires the other twelve to be
 * present but does not store them.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.caltezo.ifob_control.CameraSourcePreview;
import au.com.caltezo.ifob_control.GraphicOverlay;
import au.com.caltezo.ifobcontrol.R;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, because the constructor is private, and every field is final and
 * set once.
 */
public final class QrCodeReaderBinding {
    /**
     * Root of the layout as given to bind; getRoot returns it already typed as RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Found under the id barcode_reader_graphic_overlay, so the field name does not match the
     * layout id.
     */
    @NonNull
    public final GraphicOverlay graphicOverlay;

    /**
     * Found under the id barcode_reader_preview, which also differs from the field name.
     */
    @NonNull
    public final CameraSourcePreview cameraPreview;

    /**
     * Receives every view bind found, in bind's lookup order, but stores only rootView,
     * graphicOverlay and cameraPreview; bind has already checked that the other twelve arguments
     * are non-null.
     */
    private QrCodeReaderBinding(@NonNull RelativeLayout rootView, @NonNull GraphicOverlay graphicOverlay,
            @NonNull CameraSourcePreview cameraPreview, @NonNull View overlayBottom,
            @NonNull View overlayTop, @NonNull View viewFinder,
            @NonNull View viewFinderBottomLeftBottom, @NonNull View viewFinderBottomLeftLeft,
            @NonNull View viewFinderBottomRightBottom, @NonNull View viewFinderBottomRightRight,
            @NonNull View viewFinderRight, @NonNull View viewFinderTopLeftLeft,
            @NonNull View viewFinderTopLeftTop, @NonNull View viewFinderTopRightRight,
            @NonNull View viewFinderTopRightTop) {
        this.rootView = rootView;
        this.graphicOverlay = graphicOverlay;
        this.cameraPreview = cameraPreview;
    }

    /**
     * Returns the exact view bind was given, with no new lookup or inflation.
     */
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so LayoutInflater has no parent from which to build layout params for
     * the root.
     */
    @NonNull
    public static QrCodeReaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static QrCodeReaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here. A non-null parent then only supplies layout params,
        // and inflate returns the layout's own root rather than the parent, which bind needs for
        // its RelativeLayout cast.
        View root = inflater.inflate(R.layout.fragment_site_setup_qr_code_reader, parent, false);
        // Attaching by hand means a true flag needs a non-null parent, because addView is called
        // on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Whether or not the root was attached, its views are looked up the same way.
        return bind(root);
    }

    /**
     * Each lookup stores its id in id before searching under rootView. A null result breaks out of
     * the labelled block, skips the constructor and reaches the throw at the end.
     */
    @NonNull
    public static QrCodeReaderBinding bind(@NonNull View rootView) {
        // Each lookup records its id first so the error can name the missing view.
        int id;
        // Every missing-view exit targets this label; the block itself can only end in the return,
        // so code after it runs only on a failed lookup.
        missingId: {
            id = R.id.barcode_reader_graphic_overlay;
            GraphicOverlay graphicOverlay = (GraphicOverlay) ViewBindings.findChildViewById(rootView, id);
            if (graphicOverlay == null) {
                break missingId;
            }

            id = R.id.barcode_reader_preview;
            CameraSourcePreview cameraPreview = (CameraSourcePreview) ViewBindings.findChildViewById(rootView, id);
            if (cameraPreview == null) {
                break missingId;
            }

            id = R.id.overlayBottom;
            View overlayBottom = ViewBindings.findChildViewById(rootView, id);
            if (overlayBottom == null) {
                break missingId;
            }

            id = R.id.overlayTop;
            View overlayTop = ViewBindings.findChildViewById(rootView, id);
            if (overlayTop == null) {
                break missingId;
            }

            id = R.id.viewFinder;
            View viewFinder = ViewBindings.findChildViewById(rootView, id);
            if (viewFinder == null) {
                break missingId;
            }

            id = R.id.viewFinderBottomLeftBottom;
            View viewFinderBottomLeftBottom = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderBottomLeftBottom == null) {
                break missingId;
            }

            id = R.id.viewFinderBottomLeftLeft;
            View viewFinderBottomLeftLeft = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderBottomLeftLeft == null) {
                break missingId;
            }

            id = R.id.viewFinderBottomRightBottom;
            View viewFinderBottomRightBottom = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderBottomRightBottom == null) {
                break missingId;
            }

            id = R.id.viewFinderBottomRightRight;
            View viewFinderBottomRightRight = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderBottomRightRight == null) {
                break missingId;
            }

            id = R.id.viewFinderRight;
            View viewFinderRight = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderRight == null) {
                break missingId;
            }

            id = R.id.viewFinderTopLeftLeft;
            View viewFinderTopLeftLeft = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderTopLeftLeft == null) {
                break missingId;
            }

            id = R.id.viewFinderTopLeftTop;
            View viewFinderTopLeftTop = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderTopLeftTop == null) {
                break missingId;
            }

            id = R.id.viewFinderTopRightRight;
            View viewFinderTopRightRight = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderTopRightRight == null) {
                break missingId;
            }

            id = R.id.viewFinderTopRightTop;
            View viewFinderTopRightTop = ViewBindings.findChildViewById(rootView, id);
            if (viewFinderTopRightTop == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a RelativeLayout; any other root type
            // fails here with a ClassCastException, even though every lookup succeeded.
            return new QrCodeReaderBinding((RelativeLayout) rootView, graphicOverlay, cameraPreview,
                    overlayBottom, overlayTop, viewFinder, viewFinderBottomLeftBottom,
                    viewFinderBottomLeftLeft, viewFinderBottomRightBottom,
                    viewFinderBottomRightRight, viewFinderRight, viewFinderTopLeftLeft,
                    viewFinderTopLeftTop, viewFinderTopRightRight, viewFinderTopRightTop);
        }
        // id still holds the id that failed, because each step overwrites it before searching. If
        // overlayTop and viewFinder are both absent, the check stops at overlayTop and the message
        // names it in package:id/overlayTop form.
        String missingId = rootView.getResources().getResourceName(id);
        // Signals a layout that does not match this binding, rather than returning a partly filled
        // instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
