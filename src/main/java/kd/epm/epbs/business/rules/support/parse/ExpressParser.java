/*
 * Turns an Excel-style formula string into an encoded expression text and a list of IFormula
 * models, one per function call. Each entry point parses the text into an Expression tree, writes
 * an encoded form into a buffer with codes from the encoder, then gathers the outermost function
 * nodes and converts them to formulas. parse and parseForArt also walk calls found inside
 * parameters, giving each a fresh code and a level one deeper than its parent, and list those
 * formulas ahead of the top-level ones. parseAll returns the tree's leaf expressions instead.
 */
package kd.epm.epbs.business.rules.support.parse;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.FormulaCalculateFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.ParamList;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.Functional;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.util.Pair;

public class ExpressParser {

	public Pair<String, List<IFormula>> parse(String express, EncoderService encoder)
			throws Exception {
		if (express == null) {
			throw new NullPointerException(
					ResManager.loadKDString("表达式不能为空。", "ExpressParser_1", "epm-epbs-business", new Object[0]));
		}

		Expression exprs = ExcelFormulaParserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();

		// The lambda ignores its argument and asks the encoder for a fresh code each time it is
		// called.
		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());

		List<Functional> lst = new ArrayList<>();
		collectFunctionExpr(lst, exprs);
		// Lists.transform returns a lazy view, so each traversal rebuilds IFormula objects from
		// lst: the instances walked by forEach differ from those copied by addAll, though their
		// UUIDs match because both come from the expression nodes.
		List<IFormula> formulas = Lists.transform(lst, (functional -> transFormulaExpr2Formula(functional, true)));

		List<IFormula> extendFormulas = new ArrayList<>();
		formulas.forEach(f -> extendFunctionExprOnParams(f, encoder, 0, extendFormulas));
		// Formulas reached through parameters go first, the top-level ones last.
		extendFormulas.addAll(formulas);
		return Pair.onePair(buffer.toString(), extendFormulas);
	}

	public Pair<String, List<IFormula>> parseForRule(String express, EncoderService encoder)
			throws Exception {
		if (express == null) {
			throw new NullPointerException(
					ResManager.loadKDString("表达式不能为空。", "ExpressParser_1", "epm-epbs-business", new Object[0]));
		}
		Expression exprs = ExcelFormulaParserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();

		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());
		List<Functional> lst = new ArrayList<>();
		collectFunctionExpr(lst, exprs);
		List<IFormula> formulas = Lists.transform(lst, (functional -> transFormulaExpr2FormulaNew(functional, true)));
		return Pair.onePair(buffer.toString(), formulas);
	}

	public Pair<String, List<IFormula>> parseForArt(String express, EncoderService encoder) throws Exception {
		if (express == null) {
			throw new NullPointerException(
					ResManager.loadKDString("表达式不能为空。", "ExpressParser_1", "epm-epbs-business", new Object[0]));
		}

		Expression exprs = ExcelFormulaParserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();

		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());

		List<Functional> lst = new ArrayList<>();
		collectFunctionExpr(lst, exprs);
		List<IFormula> formulas = Lists.transform(lst, (functional -> transFormulaExpr2FormulaNew(functional, true)));

		List<IFormula> extendFormulas = new ArrayList<>();
		formulas.forEach(f -> extendFunctionExprOnParamsNew(f, encoder, 0, extendFormulas));
		// E.g. for A(B(x)), with B's expression held as A's parameter, the list is B at level 1
		// followed by A at level 0.
		extendFormulas.addAll(formulas);
		return Pair.onePair(buffer.toString(), extendFormulas);
	}

	public List<Expression> parseAll(String express, EncoderService encoder) throws Exception {
		if (express == null) {
			// Unlike the other entry points, a null expression raises KDBizException rather than
			// NullPointerException.
			throw new KDBizException(
					ResManager.loadKDString("表达式不能为空。", "ExpressParser_1", "epm-epbs-business", new Object[0]));
		}

		Expression exprs = ExcelFormulaParserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();

		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());

		List<Expression> lst = new ArrayList<>();
		// Yields leaves only, since function, binary and unary nodes are opened up; e.g. A(x, 1) +
		// -y gives x, 1 and y.
		recursiveCollectExpr(lst, exprs);
		return lst;
	}

	private void recursiveCollectExpr(List<Expression> lst, Expression exprs) {
		// Each function parameter is cast to Expression; a parameter of another type throws
		// ClassCastException.
		if (exprs instanceof FunctionExpr) {
			((FunctionExpr) exprs).getParameters().stream().map(parameter -> ((Expression) parameter))
					.forEach(e -> recursiveCollectExpr(lst, e));
		} else if (exprs instanceof BinaryOperationExpr) {
			recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
			recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getRight());
		} else if (exprs instanceof UnaryOperationExpr) {
			recursiveCollectExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
		} else {
			lst.add(exprs);
		}

	}

	/**
	 * Only FunctionExpr is accepted; any other Functional is rejected with a KDBizException that
	 * includes its text.
	 */
	private IFormula transFormulaExpr2Formula(Functional f, boolean isSyncroUuid) {
		if (f instanceof FunctionExpr) {
			return constructFormulaModel((FunctionExpr) f, isSyncroUuid);
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("当前内容【%s】不是函数表达式 。", "ExpressParser_2", "epm-epbs-business", new Object[0]),
				f.toString()));
	}

	private IFormula constructFormulaModel(FunctionExpr f, boolean isSyncroUuid) {
		// The factory picks the formula type by function name; the level is 0 here and the
		// expansion walk overwrites it for nested calls.
		IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());

		ParamList paramlist = new ParamList();

		f.getParameters().forEach((p -> {
			fillParam(isSyncroUuid, p, paramlist);
		}));
		
		formula.initParam(paramlist);
		if (isSyncroUuid) {
			formula.setUUID(f.getUUID());
		}
		formula.setCalcLevel(0);
		return formula;

	}

	private void fillParam(boolean isSyncroUuid, Object p, ParamList paramlist) {
		// A nested call becomes its own formula held as a parameter, built with the same UUID
		// flag.
		if(p instanceof FunctionExpr) {
			paramlist.add(new ParamItem(constructFormulaModel((FunctionExpr)p, isSyncroUuid)));
		} else  if(p instanceof BinaryOperationExpr) {
			// A binary operation collapses into one text parameter: the left side, the operator
			// and the right side, each rendered by ParamItem's toString and joined with no
			// separator; nested operations flatten the same way.
			ParamList paramList1 = new ParamList();
			fillParam(isSyncroUuid, ((BinaryOperationExpr)p).getLeft(), paramList1);
			//运算类型15统一输出为!=
			fillParam(isSyncroUuid, replaceOperation((BinaryOperationExpr)p), paramList1);
			fillParam(isSyncroUuid, ((BinaryOperationExpr)p).getRight(), paramList1);
			StringBuilder param = new StringBuilder();
			paramList1.forEach(p1->param.append(p1.toString()));
			paramlist.add(new ParamItem(param));
		} else {
			paramlist.add(new ParamItem(p));
		}
		
	}
	private IFormula transFormulaExpr2FormulaNew(Functional f, boolean isSyncroUuid) {
		if (f instanceof FunctionExpr) {
			return constructFormulaModelNew((FunctionExpr) f, isSyncroUuid);
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("当前内容【%s】不是函数表达式 。", "ExpressParser_2", "epm-epbs-business", new Object[0]),
				f.toString()));
	}

	private IFormula constructFormulaModelNew(FunctionExpr f, boolean isSyncroUuid) {
		IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());

		ParamList paramlist = new ParamList();
		// Parameters are wrapped as they are, so nested calls and operations stay Expression
		// objects that the expansion walk in parseForArt can reach.
		paramlist.addAll(Lists.transform(f.getParameters(), p -> new ParamItem(p)));
		formula.initParam(paramlist);
		if (isSyncroUuid) {
			formula.setUUID(f.getUUID());
		}
		formula.setCalcLevel(0);
		return formula;
	}

	private static String replaceOperation(BinaryOperationExpr p) {
		if(p.getOperationType() == 15) {
			return "!=";
		} else {
			return p.getOperation();
		}
	}

	private void extendFunctionExprOnParams(IFormula f, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		// Only parameters holding an Expression are walked; plain values and formula parameters
		// are skipped.
		f.getParamList().forEach(p -> {
			if (p.getParam() instanceof Expression) {
				collectFunctionExpr(((Expression) p.getParam()), encoder, parentLevel, extendFormulas);
			}
		});
	}

	private void extendFunctionExprOnParamsNew(IFormula f, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		f.getParamList().forEach(p -> {
			if (p.getParam() instanceof Expression) {
				collectFunctionExprNew(((Expression) p.getParam()), encoder, parentLevel, extendFormulas);
			}
		});
	}

	private void collectFunctionExprNew(Expression exprs, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		// A nested call gets a fresh code, set on both the expression node and its formula so the
		// two stay paired; its level is the parent level plus one, and the walk then continues
		// into that formula's own parameters.
		if (exprs instanceof FunctionExpr) {
			IFormula formula = transFormulaExpr2FormulaNew(((Functional) exprs), false);
			String uuid = encoder.getCode();
			exprs.setUUID(uuid);
			formula.setUUID(uuid);
			int level = parentLevel + 1;
			formula.setCalcLevel(level);
			extendFormulas.add(formula);
			extendFunctionExprOnParamsNew(formula, encoder, level, extendFormulas);
		} else if (exprs instanceof BinaryOperationExpr) {
			// Operators add no level: the operands of binary and unary nodes are searched at the
			// parent's level.
			collectFunctionExprNew(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
			collectFunctionExprNew(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
		} else if (exprs instanceof UnaryOperationExpr) {
			collectFunctionExprNew(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel, extendFormulas);
		}

	}

	/**
	 * Same walk as collectFunctionExprNew, but formulas are built through
	 * transFormulaExpr2Formula, so their parameters pass through fillParam first.
	 */
	private void collectFunctionExpr(Expression exprs, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		if (exprs instanceof FunctionExpr) {
			IFormula formula = transFormulaExpr2Formula(((Functional) exprs), false);
			String uuid = encoder.getCode();
			exprs.setUUID(uuid);
			formula.setUUID(uuid);
			int level = parentLevel + 1;
			formula.setCalcLevel(level);
			extendFormulas.add(formula);
			extendFunctionExprOnParams(formula, encoder, level, extendFormulas);
		} else if (exprs instanceof BinaryOperationExpr) {
			collectFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
			collectFunctionExpr(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
		} else if (exprs instanceof UnaryOperationExpr) {
			collectFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel, extendFormulas);
		}

	}

	/**
	 * Gathers the outermost function nodes only: a Functional is added without looking inside it,
	 * operators are searched through and other leaves are ignored; e.g. A(B(x)) + C(y) * 2 gives
	 * [A, C].
	 */
	private void collectFunctionExpr(List<Functional> lst, Expression exprs) {
		if (exprs instanceof Functional) {
			lst.add((Functional) exprs);
		} else if (exprs instanceof BinaryOperationExpr) {
			collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
			collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
		} else if (exprs instanceof UnaryOperationExpr) {
			collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
		}
	}

}
