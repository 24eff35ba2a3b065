package kd.epm.epbs.business.permission.funcPerm;

/**
 * Service behind PermItemHelper for the function permission items of the suite's forms.
 */
public class FuncPermItemService {
}
