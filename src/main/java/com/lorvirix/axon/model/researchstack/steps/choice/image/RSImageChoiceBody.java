/*
 * Renders a single-answer question whose options are pictures in a row, and records the value of
 * the picture the user taps. getBodyView loads each choice's image file and keeps a colour copy
 * and a greyscale copy, each tagged with the choice index. It builds the row once every choice has
 * an image. onClick then colours the tapped picture, greys the others, shows the choice text and
 * stores the choice value in the shared StepResult. getBodyAnswerState and getStepResult read that
 * result. isStepEmpty is posted true at construction and false on each tap.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvirix.axon.Axon;
import com.lorvirix.axon.MDAxonInternal;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

public class RSImageChoiceBody implements StepBody, View.OnClickListener {

    public RSImageChoiceStep step;
    public StepResult<String> result;

    public TextView question;
    public LinearLayout imagesContainer;
    public TextView choiceText;
    /**
     * Once sorted, index i in either list, in imagesContainer and in step.getChoices() all refer
     * to the same choice.
     */
    public List<OrderedBitmap> colorImages;
    public List<OrderedDrawable> greyImages;
    /**
     * Set in getBodyView; the value 1 switches getBodyAnswerState to the failure path that
     * recolours the question and adds a message.
     */
    public int viewType;

    public RSImageChoiceBody(Step step, StepResult result) {
        this.step = (RSImageChoiceStep) step;
        // A new result for this step is used when none is given, so result is not null after
        // construction.
        this.result = (result != null ? result : new StepResult(step));

        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Valid when the step is optional or the stored answer is a non-empty string; an empty string
     * counts as no answer.
     */
    private boolean isFieldConsideredValid() {
        boolean resulted = result != null && !TextUtils.isEmpty(result.getResult());
        return step.isOptional() || resulted;
    }

    /**
     * Repaints every picture in greyscale first and only then colours the one at position, so
     * exactly one picture looks selected. position must be a valid index into both the container
     * and colorImages.
     */
    private void setupImagesAndResultText(int position, String rawText) {

        //reset all images based on containers indexes
        for (int i = 0; i < imagesContainer.getChildCount(); i++) {
            ((ImageView) imagesContainer.getChildAt(i)).setImageDrawable(greyImages.get(i).getOrderedDrawable());
        }
        //set image for position
        ((ImageView) imagesContainer.getChildAt(position)).setImageBitmap(colorImages.get(position).getOrderedBitmap());
        //shows the text
        choiceText.setText(rawText);
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        //Required to update question color if we are in VIEW TYPE
        question.setTextColor(Color.BLACK);

        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        } else if(viewType == 1) {
            question.setTextColor(step.getActionFailedColor());
            return new BodyAnswer(false, R.string.md_text_choice_step_empty);
        } else {
            return BodyAnswer.INVALID;
        }
    }

    @Override
    public View getBodyView(int stepViewType, LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(
                R.layout.md_body_image_choice_step,
                parent,
                false
        );
        final Context context = parent.getContext();
        final Resources resources = parent.getResources();

        viewType = stepViewType;

        colorImages = new ArrayList<>();
        greyImages = new ArrayList<>();

        ProgressBar loader = view.findViewById(R.id.md_loader);
        loader.getIndeterminateDrawable().setColorFilter(step.getPrimaryColor(),
                PorterDuff.Mode.SRC_IN);

        choiceText = (TextView) view.findViewById(R.id.choice_text);
        choiceText.setTextColor(step.getPrincipalTextColor());
        imagesContainer = (LinearLayout) view.findViewById(R.id.images_container);

        question = (TextView) view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // Width 0 with weight 1 gives every picture an equal share of the row. For example, four
        // choices each get a quarter of the width, minus the 8-pixel margins.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(8, 8, 8, 8);

        // The loader is shown only when there are choices to load; with an empty list no pictures
        // are added.
        if (step.getChoices().size() > 0) {
            loader.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < step.getChoices().size(); i++) {
            // A choice without a facet loads no image, so it never counts toward the greyscale
            // list.
            if (step.getChoices().get(i).getFacet() != null) {

                Bitmap imageBNW = null;
                try {
                    // A missing file leaves imageBNW null, so this choice is skipped after the
                    // stack trace is printed.
                    imageBNW = AxonUtils.getBitmapFromFile(((MDAxonInternal) Axon.sharedInstance()).getGeneralOutputDirectory(),
                            step.getChoices().get(i).getFacet().getFilename());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (imageBNW != null) {
                    try {
                        colorImages.add(new OrderedBitmap(imageBNW, i));
                        // The greyscale drawable is derived from a BitmapDrawable built on the
                        // same loaded bitmap that the colour list keeps.
                        final Drawable imageDrawable = AxonUtils.convertDrawableToGreyscale(new BitmapDrawable(resources, imageBNW));
                        greyImages.add(new OrderedDrawable(imageDrawable, i));

                        // The row is built only when the greyscale list holds one entry per
                        // choice, which happens on the iteration that adds the last image.
                        if (greyImages.size() == step.getChoices().size()) {

                            // Sorting by the stored choice index puts both lists in choice order.
                            // Subtracting positions cannot overflow, because they are loop indices
                            // counting up from zero.
                            Collections.sort(colorImages, new Comparator<OrderedBitmap>() {
                                @Override
                                public int compare(OrderedBitmap left, OrderedBitmap right) {
                                    return left.getOrderedPosition() - right.getOrderedPosition();
                                }
                            });

                            Collections.sort(greyImages, new Comparator<OrderedDrawable>() {
                                @Override
                                public int compare(OrderedDrawable left, OrderedDrawable right) {
                                    return left.getOrderedPosition() - right.getOrderedPosition();
                                }
                            });

                            for (OrderedDrawable image : greyImages) {
                                final ImageView imageView = new ImageView(context);
                                imageView.setImageDrawable(image.getOrderedDrawable());
                                imageView.setLayoutParams(params);
                                // The tag is the picture's index in the sorted list; onClick reads
                                // it back as the index into step.getChoices().
                                imageView.setTag(greyImages.indexOf(image));
                                imageView.setAdjustViewBounds(true);
                                imageView.setOnClickListener(this);
                                imagesContainer.addView(imageView);
                            }

                            //check if has results and add them
                            if (result.getResults().size() > 0) {

                                final List<MDChoice<String>> choices = step.getChoices();
                                // An earlier answer is looked up under the "answer" key and
                                // matched by value. This way, revisiting the step reselects the
                                // same picture and text.
                                final Object currentValue = result.getResults().get("answer");

                                for (MDChoice<String> choice : choices) {
                                    if (choice.getValue().equals(currentValue)) {
                                        setupImagesAndResultText(choices.indexOf(choice), choice.getText());
                                        break;
                                    }
                                }
                            }

                            // The loader is swapped for the row only here, after all pictures are
                            // in place.
                            imagesContainer.setVisibility(View.VISIBLE);
                            loader.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Resources r = parent.getResources();

        // The whole body spans the parent's width, inset by the step margin dimensions on the left
        // and right.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = r.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = r.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(layoutParams);

        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {

        // A skipped step clears the answer but still returns the same result object.
        if (skipped) {
            result.setResult(null);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // This tag is the choice index set in getBodyView.
        int id = (int) v.getTag();

        // Posting false tells observers of isStepEmpty that an answer now exists.
        StepBody.isStepEmpty.postValue(false);

        MDChoice choice = (MDChoice) step.getChoices().get(id);
        setupImagesAndResultText(id, choice.getText());
        ((StepResult) result).setResult(choice.getValue());
    }

    /**
     * Pairs a loaded bitmap with its choice index, so the list can be sorted back into choice
     * order.
     */
    public class OrderedBitmap {
        public Bitmap bitmap;
        public int position;

        private Bitmap getOrderedBitmap() {
            return bitmap;
        }

        private int getOrderedPosition() {
            return position;
        }

        private OrderedBitmap(Bitmap image, int id) {
            this.bitmap = image;
            this.position = id;
        }
    }

    /**
     * Greyscale counterpart of OrderedBitmap, sorted the same way so both lists line up by index.
     */
    public class OrderedDrawable {
        public Drawable drawable;
        public int position;

        private Drawable getOrderedDrawable() {
            return drawable;
        }

        private int getOrderedPosition() {
            return position;
        }

        private OrderedDrawable(Drawable image, int id) {
            this.drawable = image;
            this.position = id;
        }
    }
}
