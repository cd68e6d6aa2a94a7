package layout

/**
 * The layout state handed to a LayoutValidator and asked about by an Allowance.
 */
interface LayoutState
