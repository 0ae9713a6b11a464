/*
 * Shows a route's origin and destination as a form. The form has a bold title, then each endpoint
 * as plain wrapped text, or as a selectable check row when the route carries alternates for that
 * endpoint, then a footer button. A route is bound through setRouteAndRender or loadRoute, which
 * record whether alternates exist and then activate the screen. The form is built on activation,
 * rebuilt on layout while active, and dropped on deactivation. handleKey turns a confirmed row or
 * the back action into resultCode 1 to 4 and logs each choice.
 */
package unnamed;

public final class CellInfoScreen extends BaseScreen
{

	public final CommandSpec getLeftCommand()
	{
		return Focus.SELECT;
	}

	public final CommandSpec getRightCommand()
	{
		return Focus.BACK;
	}

	public final void onDeactivate()
	{
		// With form and view null, buildForm (through onActivate) must run again before paintPage,
		// tickTimer or handleKey, since all of them dereference these fields.
		form = null;
		view = null;
	}

	public final void onActivate()
	{
		buildForm();
	}

	public CellInfoScreen(NavigationController controller, Config config)
	{
		super(controller, config);
		// Zero means no choice has been made yet; handleKey sets a value from 1 to 4.
		resultCode = 0;
	}

	private static void logState(String s)
	{
		Logger.log((short) 56, "ir", s);
	}

	public final void setRouteAndRender(Route newRoute)
	{
		bindRoute(newRoute);

		super.activate();
	}

	public final void loadRoute(Route newRoute)
	{
		resultCode = 0;
		// Saves the endpoints before binding; the back branch of handleKey later calls
		// restoreEndpoints. setRouteAndRender skips this save.
		newRoute.saveEndpoints();
		bindRoute(newRoute);

		super.activate();
	}

	public final void paintPage(CanvasPainter gfx)
	{
		view.paintClipped(gfx, 0, 0);
	}

	public final boolean tickTimer(boolean flag)
	{
		return updateTime(view);
	}

	private TextWidget addSelectableRow(String label, TextRenderer textRenderer)
	{
		return BaseMenuScreen.addCheckOption(form, label, false, textRenderer, fonts.sheet);
	}

	private static final String titleText = Platform.getString(316);

	private static final String footerText = Platform.getString(483);

	private static final String startFormat = Platform.getString(402);

	private static final String endFormat = Platform.getString(92);

	private void bindRoute(Route newRoute)
	{
		route = newRoute;
		// Both flags drive how buildForm draws each endpoint and how handleKey maps a selected
		// index to code 1 or 2, so they must be set before either runs.
		hasStartCandidates = route.originAlternates != null;
		hasEndCandidates = route.destinationAlternates != null;
	}

	/**
	 * Keeps the selected row across the rebuild by its row index.
	 */
	public final void onLayout()
	{
		if (active)
		{
			int i = -1;
			if (form != null)
			{
				i = form.indexOfChild(form.getSelected());
			}
			// The rebuild replaces form, so the index taken above is reapplied to the new
			// children.
			buildForm();

			if (i != -1)
				form.select(form.getChild(i));
		}
	}

	private void buildForm()
	{
		view = fonts.createPane(false, true);
		form = (ListContainer) view.getChild();

		TextRenderer boldFont = StyleFactory.createBoldStyle();
		TextRenderer plainFont = StyleFactory.createPlainStyle(true);
		StyleFactory.createPlainStyle(true);

		// A line limit of Integer.MAX_VALUE lets the title wrap over as many lines as it needs at
		// the form's content width.
		WrappedTextItem titleItem = new WrappedTextItem(0, 0, form.getContentWidth(), Integer.MAX_VALUE, boldFont, titleText);
		titleItem.shrinkToFit = true;

		// The value -16777216 equals 0xFF000000.
		titleItem.color = -16777216;
		form.appendChild(titleItem);
		BaseMenuScreen.addSpace(form, 4);
		String startText = StringUtil.format(startFormat, DirectionsWizard.toDisplayString(route.origin));
		// Only an endpoint with alternates becomes a selectable row; otherwise it is added as
		// plain wrapped text.
		if (!hasStartCandidates)
			BaseMenuScreen.addWrappedText(form, startText, -16777216, plainFont, true);
		else
			addSelectableRow(startText, plainFont);

		String endText = StringUtil.format(endFormat, DirectionsWizard.toDisplayString(route.destination));
		if (!hasEndCandidates)
			BaseMenuScreen.addWrappedText(form, endText, -16777216, plainFont, true);
		else
			addSelectableRow(endText, plainFont);

		BaseMenuScreen.addSpace(form, 4);
		BaseMenuScreen.addButton(form, footerText);
		form.shrinkToContent();
		form.selectFirstEnabled();
	}

	public final int handleKey(TextRange event)
	{
		// Action 8 takes the branch that restores the route's endpoints, marks it unloaded and
		// sets code 4.
		if (event.action != 8)
		{
			// Only a -3 from the view counts as confirming the highlighted row; any other result
			// returns 3 and leaves resultCode unchanged.
			if (view.handleKey(event) == -3)
			{

				Item highlightedItem = form.getSelected();
				int i = CharUtil.indexOfItem(form, highlightedItem);
				// The start row is item 0 when present. The end row is item 1 after a
				// start row, otherwise item 0. Any other selection gives code 3. An index of -1 can
				// never match.
				if (hasStartCandidates && i == 0)
				{
					logState("s");
					resultCode = 1;
					return 1;
				}
				if (hasEndCandidates && i == (hasStartCandidates ? 1 : 0))
				{
					logState("s");
					resultCode = 2;
					return 1;
				} else
				{
					logState("c");
					resultCode = 3;
					return 1;
				}
			} else
			{
				return 3;
			}
		} else
		{
			logState("b");
			route.restoreEndpoints();
			route.markUnloaded();
			resultCode = 4;
			return 1;
		}
	}

	public Route route;

	public int resultCode;

	private OutlinedContainer view;

	private ListContainer form;

	private boolean hasStartCandidates;

	private boolean hasEndCandidates;
}
