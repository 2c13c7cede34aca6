/*
 * A horizontal widget of a previous button, a body and a next button. It shows the current entry
 * of a SelectionModel as an optional icon and a text label, centred in the body. Buttons step the
 * model, then refresh the label and tell the scene of the change. The observer registered on each
 * model also refreshes the label. The spinner's width is the sum of the three parts plus padding,
 * and its height is the body's plus padding. The measureAll method steps through every value to
 * widen the body to its widest content, and setRange, setValues and setObjects each build one of
 * the three models and install it through setModel.
 */
package app.widget;

import anim.Drawable2;
import anim.Margin;
import anim.MarkupFont;
import anim.NinePatchLayout;
import app.binding.Event;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.input.ClickListener;
import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

public class Spinner<T> extends OverlayPanel {
	private final IconTextButton prevButton;
	private final IconTextButton nextButton;
	private final WrappedTextLabel label;
	private final TableActor body;
	private SelectionModel<T> model;
	private float minWidth;
	private ModelObserver<T> modelListener;

	private float gap;

	private Drawable2 icon;
	private int enabledAlpha = 255;
	private int disabledAlpha = 0x70;
	public Widget overlay;
	private BaseTextWidget changeListener;

	public Spinner(IconTextButton prev, IconTextButton next, NinePatchLayout model, MarkupFont font,
			String widestText) {
		setReady(true);
		setLoaded(true);

		this.prevButton = prev;
		this.label = new WrappedTextLabel(font, "");
		this.nextButton = next;
		// The starting width fits the given widest text plus the body's outer horizontal margin.
		minWidth = font.getStringWidth(widestText) + model.outerMargin.getHorizontal();

		body = new TableActor(model);
		gap = BaseUiFactory.getInstance().margin;

		prev.setReady(false);
		body.setReady(false);
		next.setReady(false);

		styleButton(prev);
		styleButton(next);

		body.policyWidth = body.policyHeight = SizeRule.FROM_ITSELF;
		// The body's width is set before updateWidth below, which reads it.
		body.widthProperty.setFloat(minWidth);
		// The body is as tall as the taller of the two buttons, and at least a line of text, so the
		// row height follows the buttons.
		body.heightProperty.setFloat(Math.max(font.getLineHeight(), Math.max(prev.heightProperty.getFloat(), next.heightProperty.getFloat())));

		addChild(prev);
		addChild(body);
		addChild(next);

		policyWidth = policyHeight = SizeRule.FROM_ITSELF;
		setLayout(new HorizontalStack());

		updateWidth();
		updateHeight();

		// The label's left edge is placed at the x given in drawSelf, and its vertical centre on
		// cy.
		label.anchorX = Alignment.MIN;
		label.anchorY = Alignment.CENTER;
		bindButtons(prev, next);
	}

	private void bindButtons(IconTextButton prev, IconTextButton next) {
		prev.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget sender) {
				// With no model, a click still reports a value change to the scene.
				if (model != null) {
					model.previous();
					updateLabel();
				}
				if (getScene() != null) {
					getScene().onValueChanged(Spinner.this);
				}
			}
		});

		next.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget sender) {
				if (model != null) {
					model.next();
					updateLabel();
				}

				if (getScene() != null) {
					getScene().onValueChanged(Spinner.this);
				}
			}
		});
	}

	private void styleButton(Widget next) {
		next.validateLayout();
		next.getLayout().fixedWidth = true;
		next.policyWidth = SizeRule.FROM_ITSELF;
		// A fixed width and zero horizontal weight keep each button's width, so width changes in
		// the spinner go to the body, as done in onPropertyChanged.
		next.layoutWeightX = 0;
	}

	private ModelObserver<T> getListener() {
		// Created once and reused, so every model set on this spinner gets the same observer,
		// which only refreshes the label.
		if (modelListener == null) {
			modelListener = new ModelObserver<T>() {
				@Override
				public void onChanged(T data) {
					updateLabel();
				}
			};
		}

		return modelListener;
	}

	private int currentAlpha() {
		return enabledProperty.getBoolean() ? enabledAlpha : disabledAlpha;
	}

	private float contentWidth() {
		// Uses the icon's min height as its width. Example: icon 20, gap 4, label 50 gives 24,
		// then 28 because both are present, so 78 in all.
		float a = icon == null ? 0 : icon.getMinHeight() + gap;
		float b = label.widthProperty.getFloat();

		if (b > 0 && a > 0) {
			a += gap;
		}

		return a + b;
	}

	private void updateWidth() {
		widthProperty.setFloat(prevButton.widthProperty.getFloat() + body.widthProperty.getFloat() + nextButton.widthProperty.getFloat() + padding.getHorizontal());
	}

	private void updateAlpha() {
		setAlphaRecursive(currentAlpha());
	}

	private void updateHeight() {
		heightProperty.setFloat(body.heightProperty.getFloat() + padding.getVertical());
	}

	private void updateLabel() {
		// The icon is cleared first, so with no model the spinner shows empty text and no icon.
		// The icon is kept here for drawSelf, while the label holds only the text.
		icon = null;
		String content = "";

		if (model != null) {
			content = model.getText();
			icon = model.getIcon();
		}

		label.setText(content);
	}

	@Override
	public void setPaddingSides(float top, float left, float bottom, float right) {
		super.setPaddingSides(top, left, bottom, right);
		// Height is always re-derived from the body and the new padding.
		updateHeight();
	}

	/** Sets the padding from its top, left, bottom and right; the height follows it. */
	public void setPadding(float top, float left, float bottom, float right) {
		padding.set(top, left, bottom, right);
		updateHeight();
	}

	@Override
	public void setPadding(Margin padding) {
		// Like the other padding setters, only the height is re-derived.
		super.setPadding(padding);
		updateHeight();
	}

	@Override
	public boolean onKeyEvent(Direction dir, boolean pressed) {
		// Returns true for every horizontal direction, pressed or released, even when no button
		// starts a press; other directions return false.
		if (dir.isHorizontal()) {
			if (pressed) {
				if (prevButton != null && dir == Direction.LEFT) {
					prevButton.startPress();
				}

				if (nextButton != null && dir == Direction.RIGHT) {
					nextButton.startPress();
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected void drawSelf(Graphics g, float parentX, float parentY) {
		super.drawSelf(g, parentX, parentY);
		// Unlike contentWidth, this adds the gap once, and only when there is text.
		float icon1 = icon == null ? 0 : icon.getMinHeight();
		float icon1Margin = icon == null ? 0 : icon.getLeftMargin();
		float text = label.widthProperty.getFloat();

		if (text > 0 && icon1 > 0) {
			icon1 += gap;
		}

		float hmargin = body.model.outerMargin.getHorizontal();
		// content wider than the body gets clipped to the body area
		boolean isAligned = text + icon1 > body.widthProperty.getFloat() - hmargin;

		// The current clip is saved so it can be restored after drawing the content.
		float ocx = g.getClipX();
		float ocy = g.getClipY();
		float ocw = g.getClipWidth();
		float ch = g.getClipHeight();

		float pW = getInnerWidth();
		float pH = getInnerHeight();

		if (isAligned) {
			// The clip covers the body alone: it starts after the previous button's width and
			// spans the full inner height.
			g.setClip(parentX + prevButton.widthProperty.getFloat(), parentY, body.widthProperty.getFloat(), pH);
		}

		// The overlay is drawn only while focused, inside the body clip when one is set.
		if (focusedProperty.getBoolean()) {
			drawOverlay(g, parentX, parentY);
		}

		float center = Alignment.CENTER.scaleToAnchor(pW)+parentX;
		float cy = Alignment.CENTER.scaleToAnchor(pH)+parentY;
		// The content starts half its width left of the centre. Example: text 60 and icon slot 24
		// give x = -42, so the icon is drawn near centre-42 and the label at centre-18.
		float x = -(text + icon1) * .5f;

		if (icon != null) {
			icon.drawContent(g, center + x - icon.getRightMargin(), cy - icon1Margin / 2.f - icon.getTopMargin(), 0);

		}

		x += icon1;

		int alpha = currentAlpha();
		// Written only when it differs from the current state.
		if (label.alphaProperty.getInt() != alpha) {
			label.alphaProperty.setInt(alpha);
		}

		label.drawSelf(g, center + x, cy);

		if (isAligned) {
			g.setClip(ocx, ocy, ocw, ch);
		}
	}

	protected void drawOverlay(Graphics g, float parentX, float parentY) {
		if (overlay != null) {
			// The overlay is resized to the inner area on every draw.
			overlay.setSizeInternal(getInnerWidth(), getInnerHeight());
			overlay.drawWithEffects(g, parentX, parentY);
		}
	}

	public BaseTextWidget getChangeListener() {
		return changeListener;
	}

	/**
	 * Same as getChangeListener: the label that names this spinner.
	 */
	public BaseTextWidget getLabelWidget() {
		return changeListener;
	}

	public SelectionModel<?> getModel() {
		return model;
	}

	public void setChangeListener(BaseTextWidget listener) {
		// Only stored; in this class it is read by the two getters alone.
		changeListener = listener;
	}

	public void setRange(int min, int max, int step) {
		// The cast is unchecked, and this model yields Integer values whatever T is.
		setModel((SelectionModel<T>) new NumberRangeModel(min, max, step));
	}

	public void setModel(SelectionModel<T> newModel) {
		// The observer is added only when the model changes, but the label is refreshed either
		// way.
		if (model != newModel) {
			model = newModel;
			newModel.addListener(getListener());
		}

		updateLabel();
	}

	public void setValues(int[] numbers) {
		// An empty array throws in the NumberListModel constructor.
		setModel((SelectionModel<T>) new NumberListModel(numbers));
	}

	public void setObjects(T[] items) {
		setModel((SelectionModel<T>) new ObjectListModel<T>(items));
	}

	@Override
	public void onPropertyChanged(Event event) {
		super.onPropertyChanged(event);

		if (event == enabledProperty) {
			updateAlpha();
		} else if (event == alphaProperty) {
			setAlphaRecursive(alphaProperty.getInt());
		} else if (event == widthProperty) {
			// The body takes whatever inner width the two buttons leave.
			body.widthProperty.setFloat(getInnerWidth() - prevButton.widthProperty.getFloat() - nextButton.widthProperty.getFloat());
		}
	}

	// Steps through every value to find the widest content, then restores the selection.
	@SuppressWarnings("unchecked")
	public void measureAll() {
		float w = minWidth;
		// Wrap is forced on so that stepping comes back to the start; the old setting is restored
		// afterwards.
		boolean wrap = this.model.isWrap();
		this.model.setWrap(true);

		float hmargin = body.model.outerMargin.getHorizontal();
		
		if (this.model.isIndexed()) {
			// For the numeric models this is the selected number. Example: range 0 to 10 with step
			// 5 at 5 measures 5, 10 and 0, then stops back at 5.
			int original = this.model.getSelectedIndex();

			do {
				updateLabel();
				w = Math.max(w, contentWidth() + hmargin);
				this.model.next();
			} while (this.model.getSelectedIndex() != original);
			
			this.model.select(original);
		} else {
			T original = this.model.getSelected();
			
			// With no selection, next picks the first item, so the loop has a start to return to.
			if (original == null) {
				this.model.next();
				original = this.model.getSelected();
			}

			do {
				updateLabel();
				w = Math.max(w, contentWidth() + hmargin);
				// The loop ends when the same object, by identity, is selected again.
				this.model.next();
			} while (this.model.getSelected() != original);
			
			this.model.setSelected(original);
		}
		
		this.model.setWrap(wrap);

		minWidth = w;

		// The body's width is set before updateWidth reads it. The spinner then sizes itself with
		// zero weight, and a relayout is requested.
		body.widthProperty.setFloat(w);
		updateWidth();
		policyWidth = SizeRule.FROM_ITSELF;
		layoutWeightX = 0;
		relayoutSoon();
	}
}
