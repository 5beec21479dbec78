package collection;

/**
 * The same helper as helpers.ArrayChecks under the name that ChSelMultiSelectListPreference uses.
 */
public class ArraySearch extends helpers.ArrayChecks {
}
