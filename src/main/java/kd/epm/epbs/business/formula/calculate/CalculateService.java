/*
 * Parses spreadsheet-style formula expressions into an encoded expression plus its sub-formulas,
 * calculates those sub-formulas in batched rounds, and then evaluates or renders the encoded
 * expression. addCalculateExpress4Book registers each expression: its sub-formulas go into the
 * formula pool and a CalcQueue, and the queue is stored in calcQueuePool and, under its cell
 * reference, in resultMap. batchCalculate drains calcQueuePool round by round, hands each round's
 * formulas to calculate handles grouped by name, and copies every formula value into resultMap by
 * UUID. The FEL engine and walk read resultMap afterwards, so expressions must be added and
 * batch-calculated before evalExpress or trans2EvalExpress are used.
 */
package kd.epm.epbs.business.formula.calculate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.model.value.NotExistValue;
import kd.epm.epbs.business.formula.calculate.model.value.Value;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;
import kd.epm.epbs.business.rules.support.formulas.FormulaCalculateFactory;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.NestDataProvider;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.NameExpr;
import kd.epm.epbs.common.formula.expr.OperationExpr;
import kd.epm.epbs.common.formula.expr.OperationType;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Recorder;

public class CalculateService {

    /**
     * Calculation context read by registration, handle selection and the engine's empty-name
     * lookup; the no-argument constructor leaves it null until resetCalcCtx sets one.
     */
    private ICalContext _ctx;

    /**
     * Every sub-formula parsed by this service, grouped by formula name; it feeds the UUID lookup
     * maps, while calculation itself runs on a separate pool built each round.
     */
    private FormulaPoolManager poolMng;
    /**
     * Static, so one parser is shared by all instances; each parse is given this instance's
     * encoder.
     */
    private static  ExpressParser parser = new ExpressParser();
    /**
     * Passed to every parse; clear() resets it together with the pools and result maps.
     */
    private EncoderService coder;

    /**
     * Holds two kinds of entries: cell reference to its CalcQueue, added at registration, and
     * formula UUID to calculated value, added after each batch. The engine and walk resolve names
     * here.
     */
    private final Map<String, Object> resultMap;

    /**
     * Exception, log and tip messages keyed by formula UUID, copied from formulas after each
     * batch; only non-null messages are written.
     */
    private final Map<String, String> errorMsg;
    private final Map<String, String> logMsg;
    private final Map<String, String> tipLogMsg;


    private FelCalculateEngine engine;


    //此map只是便于格式化公式，显示名称组合时使用
    private Map<String, IFormula> uuid2FormalaMap;

    /**
     * Queues still waiting for calculation, keyed by their ExpressStatus; a queue is removed once
     * it reports level -1, and whatever is left after a round that yields no formulas is treated
     * as a cycle.
     */
    private HashMap<ExpressStatus, CalcQueue> calcQueuePool = new HashMap<>();

    /**
     * Returned by the engine for any name that has no entry in resultMap.
     */
    private final NotExistValue notExistValue = new NotExistValue(null);
    /**
     * Returned by the engine for the empty name when the context carries rptignorerror.
     */
    private final Value trueValue = new Value(true);

    private WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,getClass());

    private boolean ignoreError;

    private Multimap<ExpressStatus,IFormula> traceMap4Collect = HashMultimap.create();

    /**
     * Lower-cased formula names that getCalculateHandle may route to CollectCalculate; it starts
     * empty here and is shared by all instances.
     */
    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    private boolean isLog = true;

    private boolean isCollectChildParseExpr = false;

    /**
     * Registers itself in the context under calculateService, and installs a NestDataProvider
     * bound to this service only when the context lacks one, so an existing provider is kept.
     */
    public CalculateService(ICalContext ctx) {
        this();
        this._ctx = ctx;
        if(this._ctx!=null){
            this._ctx.setProperty("calculateService",this);
            if(this._ctx.getNestDataProvider()==null){
                this._ctx.setNestDataProvider(new NestDataProvider(this));
            }
        }
    }


    public CalculateService() {
        poolMng = new FormulaPoolManager();
        coder = new EncoderService();
        resultMap = new HashMap<>();
        errorMsg = new HashMap<>(16);
        logMsg = new HashMap<>(16);
        tipLogMsg = new HashMap<>(16);
        // FEL模式的计算引擎
        engine = FelCalculateEngine.engine(name -> {
            // Name resolver for the engine: the empty name yields trueValue only if rptignorerror
            // is set, a name present in resultMap is wrapped in a Value after transVal, and any
            // other name yields notExistValue. resultMap is read at calculation time, so values
            // written by later batches are seen.
            if (name.equalsIgnoreCase("")) {
                return _ctx.getProperty("rptignorerror")!=null? trueValue:null;
            }
            if (resultMap.containsKey(name)) {
                return new Value(transVal(resultMap.get(name)));
            }
            return notExistValue;
        });

    }
    /**
     * 对公式传入的结果进行特殊处理
     * @param v
     * @return
     */
    public Object transVal(Object v){
        // Hook for subclasses to convert a stored result before the engine or walk uses it; here
        // the value passes through unchanged.
        return v;
    }


    /* 获取FEL计算引擎 */
    public FelCalculateEngine getCalculateEngine(){
        return engine;
    }


    /**
     * @param express
     * @return 编码后公式 BC32342
     */
    public ExpressStatus addCalculateExpress(String express){
        return addCalculateExpress4Book(express,null);
    }


    public ExpressStatus addCalculateExpress4Book(String express,String cellReference){
        return addCalculateExpress4Book(express,cellReference,true);
    }

    /**
     * @param express
     * @param cellReference 单元格引用，如A5
     * @return 编码后公式 BC32342
     */
    public ExpressStatus addCalculateExpress4Book(String express,String cellReference,boolean isRealCellReference){
        // Parses the expression into an encoded string (p1) and its sub-formulas (p2), pushes them
        // into the service pool and wraps them in a CalcQueue. A parse failure is logged and
        // returned as an ExpressStatus carrying the exception, which evalExpress later hands back
        // as the result.
        try {

            Pair<String,List<IFormula>> pair = parser.parseForArt(express, coder);
            poolMng.push(pair.p2);
            ExpressStatus es = new ExpressStatus(pair.p1);
            CalcQueue cq = new CalcQueue(es,pair.p2,this._ctx);

            // Only queues with sub-formulas join calcQueuePool; one with none has nothing to wait
            // for and is marked calculated at once.
            if(!pair.p2.isEmpty()){
                calcQueuePool.put(es,cq);
                es.setChildParseExpr(pair.p2.stream().map(IFormula::getUUID).collect(Collectors.toList()));
            }else{
                //空公式标记已计算
                cq.setHasCalc(true);
            }


            // With isRealCellReference false the queue is still calculated, but no cell name
            // resolves to it through resultMap.
            if(isRealCellReference){
                resultMap.put(cellReference,cq);
            }
            pair.p2.forEach(f->{
                if(_ctx.getFormulaHandle()!=null) {
                    _ctx.getFormulaHandle().handle(f);
                }
            });

            return es;
        } catch (Exception e) {
            log.error("formula parse error", e);
            return new ExpressStatus(express, e);
        }
    }


    /**
     *  优化多tab获取公式转换UUID问题
     * @return
     */
    public Map<String, String> getFormulaOldString2UUID() {
        // Maps each formula's text to its UUID across the whole pool; if two formulas print the
        // same text, the one iterated last wins.
        Map<String, String> oldString2UUID = new HashMap<>();
        this.poolMng.forEach(e->{
            e.getValue().forEach(f->{
                oldString2UUID.put(f.toString(),f.getUUID());
            });
        });
        return oldString2UUID;
    }

    public Map<String, IFormula> getUUID2Formula() {
        // Builds a fresh map on every call, unlike initUUID2FormulaMap, which caches its map.
        Map<String, IFormula> uuid2FormulaMap=new HashMap<>(100);

        this.poolMng.forEach(e->{
            e.getValue().forEach(f->{
                uuid2FormulaMap.put(f.getUUID(),f);
            });
        });
        return uuid2FormulaMap;
    }


    /**
     * BC3224->123
     */
    public void batchCalculate(){
        // Drains calcQueuePool in rounds: each round pulls the next formulas from every pending
        // queue into one pool, calculates them together, and repeats until no queue is left or a
        // round pulls nothing. The queue decides which formulas it returns each round; the service
        // only watches for level -1 to drop it.
        if(isLog()){
            log.startWatch();
        }
        int calcTotal = 0;
        FormulaPoolManager singleCalPool = new FormulaPoolManager();
        List<CalcQueue> finishCalcQueue = new ArrayList<>();
        boolean isCycleRefrenceCalc = false;
        //1、通过取队列最大级别来批量运算，直至为空，如果为空突然发现池不为空，则出现循环引用，直接退出
        while(!calcQueuePool.isEmpty()){
            Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
            CalcQueue cq = null;
            List<IFormula> fq = null;
            // The round pool and finished list are reused, so they are emptied at the start of
            // every round.
            singleCalPool.clear();
            finishCalcQueue.clear();

            //2、每次扫描所有公式取每个公式最大级别，如果公式对应的最大级别>-1,则放到缓存，进行批量运算
            while (it.hasNext()){
                Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                if((cq=entry.getValue())!=null
                        && (fq=cq.getNextCalcFormulas())!=null){ singleCalPool.push(fq); }

                //3.	最大级别为-1，计算完成，将队列从循环中移除，将结果返回给cellRef绑定对象
                if(cq!=null && cq.getCurrentCalcLevel()==-1) {
                    it.remove();
                    finishCalcQueue.add(cq);
                }
            }

            //4. 每次批量计算完，改变队列状态，再次进行循环
            calcTotal+=builtinBatchCalculate(singleCalPool);

            finishCalcQueue.forEach(q->q.setHasCalc(true));

            //5.如果cellmapcache请取的时候为空，停止计算
            if(singleCalPool.isEmpty()){
                isCycleRefrenceCalc=true;
                break;
            }
        }

        //6.如果结束时，公式队列中有循环依赖公式，设置为部分成功，保留其它可计算公式计算结果
        if( isCycleRefrenceCalc && (!calcQueuePool.isEmpty())){
            Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算。","CalculateService_1","fi-bcm-business"));
            calcQueuePool.values().forEach(c->c.setCycleRefrenceCalcException(cycleException));
        }

        if(isLog()){
            log.infoEnd(String.format("计算[%d]个公式总耗时-->", calcTotal));
        }
    }
    /**
     * With isBatch false, each pending queue is calculated on its own as soon as it is visited
     * rather than together with the others. Per-group timing logs are switched off for the rest of
     * this service's life, because setLog(false) is never undone here.
     */
    public void batchCalculate(boolean isBatch){
        if(isBatch){
            batchCalculate();
            return;
        }
        setLog(false);
        log.startWatch();
        int calcTotal = 0;
        FormulaPoolManager singleCalPool = new FormulaPoolManager();
        List<CalcQueue> finishCalcQueue = new ArrayList<>();
        boolean isCycleRefrenceCalc = false;
        //1、通过取队列最大级别来批量运算，直至为空，如果为空突然发现池不为空，则出现循环引用，直接退出
        while(!calcQueuePool.isEmpty()){
            Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
            CalcQueue cq = null;
            List<IFormula> fq = null;

            boolean hasCalcFormulas = false;
            //2、每次扫描所有公式取每个公式最大级别，如果公式对应的最大级别>-1,则放到缓存，进行批量运算
            while (it.hasNext()){
                // Cleared for each entry, so every builtinBatchCalculate call sees only the
                // current queue's formulas.
                singleCalPool.clear();
                finishCalcQueue.clear();
                Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
                if((cq=entry.getValue())!=null
                        && (fq=cq.getNextCalcFormulas())!=null){ singleCalPool.push(fq); }

                //3.	最大级别为-1，计算完成，将队列从循环中移除，将结果返回给cellRef绑定对象
                if(cq!=null && cq.getCurrentCalcLevel()==-1) {
                    it.remove();
                    finishCalcQueue.add(cq);
                }
                // Any queue that yields formulas marks the sweep as productive; a sweep with none
                // ends the loop, as in the batched version.
                if(!singleCalPool.isEmpty()){
                    hasCalcFormulas = true;
                }
                calcTotal+=builtinBatchCalculate(singleCalPool);
                finishCalcQueue.forEach(q->q.setHasCalc(true));
            }

            //5.如果cellmapcache请取的时候为空，停止计算
            if(!hasCalcFormulas){
                isCycleRefrenceCalc=true;
                break;
            }
        }

        //6.如果结束时，公式队列中有循环依赖公式，设置为部分成功，保留其它可计算公式计算结果
        if( isCycleRefrenceCalc && (!calcQueuePool.isEmpty())){
            Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算。","CalculateService_1","fi-bcm-business"));
            calcQueuePool.values().forEach(c->c.setCycleRefrenceCalcException(cycleException));
        }

            log.infoEnd(String.format("完成计算[%d]个公式", calcTotal));
    }

    protected Map<ExpressStatus,CalcQueue> getCalcQueuePool(){
        return calcQueuePool;
    }


    /**
     * Runs each name group of the given round pool through its own handle, counts the formulas,
     * and only after all groups are done copies their values and messages into the result maps.
     * The parameter hides the service-wide pool, and Recorder carries the running count out of the
     * lambda. Example: two formulas under one name and three under another return 5.
     */
    protected int builtinBatchCalculate(FormulaPoolManager poolMng){

        Recorder<Integer> subtotal = new Recorder<>(0);
        poolMng.forEach(e->{

            if(isLog()){
                log.startWatch();
            }
            //单公式跑批
            ICalculateHandle<IFormula> calculate = getCalculateHandle(e.getKey());

            calculate.initEvn(_ctx,e.getValue());

            calculate.calculate();
            subtotal.setRecord( subtotal.getRecord() + e.getValue().size());
            if(isLog()){
                log.info(String.format("[%d]个[%s]公式计算耗时-->",e.getValue().size(),e.getKey()));
            }
        });
        toMapResult(poolMng);
        return subtotal.getRecord();
    }

    private <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
        // 汇总计算（类似sum） - 对于复杂的作用范围，走原计算方式
        Boolean isCalcSingleCollect = (Boolean) _ctx.getProperty("is_calc_collect_single");
        // CollectCalculate is used only when the context flag is_calc_collect_single is Boolean
        // true and the lower-cased name is in batchSupportFormulas; a missing flag counts as
        // false. Otherwise the factory supplies the handle for the name, and reflection failures
        // become KDBizException.
        if (isCalcSingleCollect != null && isCalcSingleCollect && batchSupportFormulas.contains(formulaName.toLowerCase(Locale.ENGLISH))) {
            try {
                return (T) CollectCalculate.class.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new KDBizException(String.format("new instance class %s fail,cause:%s", CollectCalculate.class.getName(), e.getMessage()));
            }
        }
        return FormulaCalculateFactory.getCalculateHandle(formulaName);
    }

    public <T> T singleCalculate(final String express){
        // batchCalculate runs over every pending queue, not just this one, so previously
        // registered expressions are calculated too.
        ExpressStatus status = addCalculateExpress(express);
        batchCalculate();
        return evalExpress(status);
    }

    public <T> T evalExpress(final ExpressStatus expr){
        // The allnull marker is set before evaluation and checked afterwards. When the context
        // enables ConfigConstant.ISDISTINGUISH0ANDNULL and the marker is still present after the
        // calculation, null is returned instead of the engine's value.
        ThreadCache.put("allnull",true);
        // A failed parse skips the engine and returns the stored exception as the result.
        T v = !expr.hasException()? (T)engine.calculate(expr.getParseExpr()):(T) expr.getException();
        boolean isnull = ThreadCache.exists("allnull");
        ThreadCache.remove("allnull");
        if (v instanceof Exception){
            return v;
        }
        boolean isDis =  this._ctx.getProperty("ConfigConstant.ISDISTINGUISH0ANDNULL")!=null
                && (Boolean)this._ctx.getProperty("ConfigConstant.ISDISTINGUISH0ANDNULL");
        if(isDis && isnull){
            return null;
        }
        return v;
    }

    /**
     * 计算到最后结果，<br/>
     * ex:  sum&days 等公式转换为 (1+2+3))/days 	=  6/5	  (TODO 最后应该为常量即数值类型,但此处注意一下公式时间类性预定义也会作为常量留在最终表达式中)
     * @param status
     * @return
     */
    public String trans2EvalExpress(final ExpressStatus status){
        // Renders the expression with every name replaced by its calculated value, producing a
        // plain arithmetic string; toPlainString is set in ThreadCache while walking, and any
        // failure returns the exception message as the string.
        try {
            Expression expr = ExcelFormulaParserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            ThreadCache.put("toPlainString",true);
            walk(buffer, expr, true);
            ThreadCache.remove("toPlainString");
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * 原公式结构  (1+sum(3,4)) 对于动态公式不能保存javascript表达式
     * @param status
     * @return
     */
    public String trans2FormulaEexprss(final ExpressStatus status){
        // Renders the expression with each name replaced by its formula object's text taken from
        // the cached UUID map; any failure returns the exception message.
        initUUID2FormulaMap();
        try {
            Expression expr = ExcelFormulaParserHelper.parse(status.getParseExpr());
            StringBuffer buffer = new StringBuffer();
            walk(buffer, expr, false);
            return buffer.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private void initUUID2FormulaMap() {
        // Built on first use and reused until clear() sets it back to null, so formulas pushed
        // after the first build are not in it.
        if(uuid2FormalaMap==null) {
            uuid2FormalaMap = new HashMap<>();
            poolMng.iterator().forEachRemaining(e->{
                e.getValue().forEach(f->{
                    uuid2FormalaMap.put(f.getUUID(),f);
                });
            });
        }
    }

    public String trans2FormulaEexprssByHandler(final ExpressStatus status){
        return this.trans2FormulaEexprss(status);
    }
    private void walk(StringBuffer buffer, Expression expr,boolean isOutVal){
        // Binary nodes print the left operand, the operator, then the right operand; operand
        // subexpressions go through packOperationExprWalk to decide on parentheses. The left side
        // uses the parent's low-priority flag, and the right side uses a flag recomputed from
        // OperationType.comparePRI and the operation type codes.
        if ((Object)expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr boexpr = (BinaryOperationExpr) expr;
            boolean isLowPriority = isLowPriorityOprt(boexpr);

            if (boexpr.getLeft() instanceof OperationExpr) {
                packOperationExprWalk(buffer, (OperationExpr)boexpr.getLeft(),isOutVal,isLowPriority);
            }else {
                walk(buffer, boexpr.getLeft(),isOutVal);
            }
            buffer.append(boexpr.getOperation());
            if (boexpr.getRight() instanceof OperationExpr) {
                isLowPriority = (OperationType.comparePRI(boexpr.getOperationType(),((OperationExpr)boexpr.getRight()).getOperationType())<0) ||
                        (OperationType.comparePRI(boexpr.getOperationType(),((OperationExpr)boexpr.getRight()).getOperationType())==0
                                && boexpr.getOperationType()<((OperationExpr)boexpr.getRight()).getOperationType());
                packOperationExprWalk(buffer,(OperationExpr) boexpr.getRight(),isOutVal,isLowPriority);
            }else {
                walk(buffer, boexpr.getRight(),isOutVal);
            }
        }else if ((Object)expr instanceof NameExpr){
            if(isOutVal) {
                // In value mode, a name missing from resultMap or mapped to null prints as 0.
                buffer.append(resultMap.get(expr.toString()) == null ? "0" : transVal(resultMap.get(expr.toString())));
            }else{
                // In text mode the formula object is appended; a UUID not in the map appends the
                // text null.
                buffer.append(uuid2FormalaMap.get(expr.toString()));
            }
        }else if ((Object)expr instanceof UnaryOperationExpr){
            // Unary nodes always wrap their operand in parentheses after the operator, for example
            // -(x).
            buffer.append(((UnaryOperationExpr)((Object)expr)).getOperation());
            buffer.append('(');
            walk(buffer, ((UnaryOperationExpr)((Object)expr)).getOperand(),isOutVal);
            buffer.append(')');
        }else {
            expr.output(buffer);
        }
    }

    private void packOperationExprWalk(StringBuffer buffer, OperationExpr boexpr, boolean isOutVal, boolean isLowPriorityOnSuperior) {
        // First, parentheses are needed for a low-priority child under a flag of false. Then, for
        // binary children when ThreadCache lacks calculateSpreadManagerFormulas, the flag becomes
        // true exactly when the child's and the passed flags are equal. Traces as left child: a+b
        // under * gives true and stays true, printing (a+b)*c; a*b under + gives false; a+b under
        // + turns true, printing (a+b)+c.
        boolean isLowPriority = isLowPriorityOprt(boexpr)&&!isLowPriorityOnSuperior;
        if(!isLowPriority && boexpr instanceof BinaryOperationExpr){
            if (ThreadCache.get("calculateSpreadManagerFormulas") == null){
                isLowPriority = (isLowPriorityOprt(boexpr)?false:true) == (isLowPriorityOnSuperior?false:true);
            }
        }
        if(isLowPriority){
            buffer.append('(');
        }
        walk(buffer, boexpr,isOutVal);
        if(isLowPriority){
            buffer.append(')');
        }
    }


    /**
     * 判定运算符是否为低优先级（非乘除）
     * @param oprt
     * @return
     */
    public static boolean isLowPriorityOprt(OperationExpr oprt){
        // Every operator other than * and / counts as low priority.
        return !oprt.getOperation().equals("/") && !oprt.getOperation().equals("*" );
    }

    private void toMapResult(FormulaPoolManager poolMng){

        poolMng.forEach(e->{
            e.getValue().forEach(f->{

                // Each value is written under its UUID even when null, replacing any earlier
                // value; messages are written only when non-null, so an earlier message for the
                // same UUID stays.
                resultMap.put(f.getUUID(),f.getValue());
                if(f.getExceptionMsg()!=null){
                    errorMsg.put(f.getUUID(),f.getExceptionMsg());
                }
                if(f.getLogMsg()!=null){
                    logMsg.put(f.getUUID(),f.getLogMsg());
                }
                if(f.getTipLogMsg()!=null){
                    tipLogMsg.put(f.getUUID(),f.getTipLogMsg());
                }

            });
        });

    }


    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    public void resetCalcCtx(ICalContext newCtx){
        // Clears all state before adopting the new context; unlike the constructor, it installs no
        // NestDataProvider and leaves an existing calculateService property in place.
        this.clear();
        this._ctx = newCtx;
        if(this._ctx!=null && this._ctx.getProperty("calculateService")==null){
            this._ctx.setProperty("calculateService",this);
        }
    }
    public void clear() {
        // Resets everything the service has accumulated, including the encoder and the cached UUID
        // map, so the instance can take a new set of expressions.
        poolMng.clear();
        coder.reset();
        resultMap.clear();
        calcQueuePool.clear();
        errorMsg.clear();
        logMsg.clear();
        tipLogMsg.clear();
        uuid2FormalaMap=null;
        traceMap4Collect.clear();
    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    public static void main(String[] args) {
        testCellRefNestFormulaCalc();
    }

    protected static void normalFormulaCalc(){
        // Seeds resultMap directly with A to E; only the last assignment to express is registered
        // and calculated.
        ICalContext ctx = new CalContext(0L,0L,0L,0L,null);
        ctx.setProperty("BP","IRpt");
        CalculateService service = new CalculateService(ctx);
        service.resultMap.put("A",1);
        service.resultMap.put("B",2);
        service.resultMap.put("C",3);
        service.resultMap.put("D",4);
        service.resultMap.put("E",5);

        String express = "(-(V(V(\"A.R3011\"),\"FY.FY2099\",V(\"A.R3012\",V(\"A.R3013\")),\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")" +
                "+V(\"A.R3012\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")))" +
                "*V(\"A.R3013\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")/V(\"A.R3014\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")";
        express= "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2<3,3,2))";
        express= "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),50,60)";
        express="aBs(-8-abs(0.5-3))>11";
        express= "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),\"true\",60)";
        express = "IF(10=10,40,66)";
        express= "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2>3,3,2))";
        express= "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),2>1,60)";
        express= "if(1>-1,  1>=0,false) ";

        ExpressStatus status =  service.addCalculateExpress(express);

        service.batchCalculate();

        service.trans2EvalExpress(status);
    }

    /**
     *
     *   测试公式嵌套公式计算
     *   计算过程
     *   1.初始化计算服务，添加计算公式  100*50%  两个操作数分别需要计算出结果
     *   2.添加单元格引用到结果集， A5->100*50%
     *   3.批量计算公式  非单操作数公式 存储形式  calQueue-->calQueue
     *
     *           最后结果A5 ->50 ,BC4422->50
     *   关键技术点:
     *   需要将结果计算到一个对象容器,不能提前赋值,这里是CalQueue *
     */
    protected static void testCellRefNestFormulaCalc() {
        // Registers 100*50% under A5 and, when formatting resultMap, unwraps CalcQueue entries to
        // their values.
        ICalContext ctx = new CalContext();
        CalculateService service = new CalculateService(ctx);
        service.addCalculateExpress4Book("100*50%","A5");
        service.batchCalculate();
        StringBuilder sb = new StringBuilder();
        service.resultMap.entrySet().forEach(v->sb.append(String.format("%s->%s\n",v.getKey(),
                v.getValue() instanceof CalcQueue ?CalcQueue.class.cast(v.getValue()).getValue():v.getValue()
        )));
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public Map<String, String> getErrorMsg() {
        return errorMsg;
    }

    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    public Map<String, String> getTipLogMsg() {
        return tipLogMsg;
    }

    private static Table<String, String, String> getFloatParam2mem(List<String> rowcols, List<String> rowcolMemNum,
        Map<String, List<String>> formula2floatParam, Table<String, String, String> param2BcmDim, boolean isIntegrate) {
        Table table = HashBasedTable.create();
        // Returns an empty table when there is no parameter-to-dimension mapping. Otherwise each
        // parameter's dimension is located in rowcols and the member at the same index of
        // rowcolMemNum is stored; a dimension absent from rowcols makes indexOf return -1, and get
        // then throws.
        if (param2BcmDim == null || param2BcmDim.isEmpty()) {
            return table;
        }
        for (Map.Entry<String, List<String>> formula2param : formula2floatParam.entrySet()) {
            String formula = formula2param.getKey();
            List<String> params = formula2param.getValue();
            for (String param : params) {
                String bcmDim = param2BcmDim.get(formula, param);
                table.put(formula, param, rowcolMemNum.get(rowcols.indexOf(bcmDim)));
            }
        }
        return table;
    }

    private static String replaceAcctParamFormula(Map<String,String> floatParamMap, String formula
     ) {
        // Rewrites every |key occurrence to |value, one map entry at a time; for example {x=A1}
        // turns V(|x) into V(|A1).
        for (Map.Entry<String, String> entry : floatParamMap.entrySet()) {
            formula = formula.replace("|" + entry.getKey(), "|" + entry.getValue());
        }
        return formula;
    }

    public boolean isLog() {
        return isLog;
    }

    public void setLog(boolean log) {
        isLog = log;
    }

    public boolean isCollectChildParseExpr() {
        return isCollectChildParseExpr;
    }

    public void setCollectChildParseExpr(boolean collectChildParseExpr) {
        isCollectChildParseExpr = collectChildParseExpr;
    }

}
