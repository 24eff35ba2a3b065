// Rule function library: the functions a rule script calls, each handed on to $rulefunction
// (RuleFunctionManager) with its arguments as one array, as the Java side reads them.

// The arguments as an array; a nested script array becomes a Java String[] when it holds only
// text (member numbers, filter values), else a Java Object[].
function $getarrayarg(args) {
    var result = [];
    for (var i = 0; i < args.length; i++) {
        result.push($tojava(args[i]));
    }
    return result;
}

function $tojava(value) {
    if (!(value instanceof Array)) {
        return value;
    }
    var allText = true;
    for (var i = 0; i < value.length; i++) {
        if (typeof value[i] !== 'string') {
            allText = false;
        }
    }
    var array = java.lang.reflect.Array.newInstance(allText ? java.lang.String : java.lang.Object, value.length);
    for (var j = 0; j < value.length; j++) {
        array[j] = value[j];
    }
    return array;
}

function $insertarray(index, value, array) {
    array.splice(index, 0, value);
    return array;
}

var $ScopeInfo = Packages.kd.epm.epbs.business.rules.function.ScopeInfo;

// SCOPE(model, members...), SCOPE(scope, members...) or SCOPE(INCLUDE(..), EXCLUDE(..), ...).
function SCOPE() {
    var args = $getarrayarg(arguments);
    var allScopes = args.length > 0;
    for (var i = 0; i < args.length; i++) {
        if (!(args[i] instanceof $ScopeInfo)) {
            allScopes = false;
        }
    }
    if (allScopes) {
        var scopes = java.lang.reflect.Array.newInstance($ScopeInfo, args.length);
        for (var j = 0; j < args.length; j++) {
            scopes[j] = args[j];
        }
        return $rulefunction.scope(scopes);
    }
    return $rulefunction.scope(args);
}

// INCLUDE(dimension, DIMMEMBER(..), ...) and EXCLUDE(dimension, DIMMEMBER(..), ...).
function INCLUDE(dimNumber) {
    return $rulefunction.include(dimNumber, Array.prototype.slice.call(arguments, 1));
}

function EXCLUDE(dimNumber) {
    return $rulefunction.exclude(dimNumber, Array.prototype.slice.call(arguments, 1));
}

// DIMMEMBER(view, member, range, type): one member term of INCLUDE or EXCLUDE.
function DIMMEMBER(viewNumber, memberNumber, range, type) {
    return $rulefunction.rangeMember(viewNumber, memberNumber, range, type);
}

function RUNS() {
    return $rulefunction.runs($getarrayarg(arguments));
}

// CLEAR(scope[, measure fields]): clears the data in the scope.
function CLEAR(scope, deleteMeasureFields) {
    return Packages.kd.epm.epbs.business.rules.support.RuleUtil.clearData($rulefunction.getRulesEngineContext(),
        scope, deleteMeasureFields === undefined ? null : deleteMeasureFields);
}

// C(expression) or C(model, expression): a data reference; DATA is the same.
function C() {
    return $rulefunction.data($getarrayarg(arguments));
}

function DATA() {
    return $rulefunction.data($getarrayarg(arguments));
}


function MEMBERLIST() {
    return $rulefunction.memberlist($getarrayarg(arguments));
}

function MEMBERATTR() {
    return $rulefunction.memberAttr($getarrayarg(arguments));
}

function ISHIERARCHY() {
    return $rulefunction.ishierarchy($getarrayarg(arguments));
}

function PARENT() {
    return $rulefunction.parent($getarrayarg(arguments));
}

function CURRMEMBER() {
    return $rulefunction.currmember($getarrayarg(arguments));
}

// SELECT(models, fields, join, where, groupBy)
function SELECT() {
    return $rulefunction.select($getarrayarg(arguments));
}

function GETRATE() {
    return $rulefunction.getRate($getarrayarg(arguments));
}

function LOG(message) {
    return $rulefunction.log(message);
}

function DEBUG(message) {
    return $rulefunction.debug(message);
}

function ROUND() {
    return $rulefunction.round($getarrayarg(arguments));
}

function ABS() {
    return $rulefunction.abs($getarrayarg(arguments));
}

function MID() {
    return $rulefunction.mid($getarrayarg(arguments));
}

function AND() {
    return $rulefunction.and($getarrayarg(arguments));
}

function OR() {
    return $rulefunction.or($getarrayarg(arguments));
}

function IN() {
    return $rulefunction.in($getarrayarg(arguments));
}

function LIKE() {
    return $rulefunction.like($getarrayarg(arguments));
}

function MORETHAN() {
    return $rulefunction.morethan($getarrayarg(arguments));
}

function LESSTHAN() {
    return $rulefunction.lessthan($getarrayarg(arguments));
}

function loadOrCache(key, loader) {
    return $rulefunction.loadOrCache(key, loader);
}

function END() {
    return $rulefunction.end($getarrayarg(arguments));
}
