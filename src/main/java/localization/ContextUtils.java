package localization;

/** The same helpers under the name PerAppActivity uses; see helpers.ContextUtils. */
public class ContextUtils extends helpers.ContextUtils {
}
