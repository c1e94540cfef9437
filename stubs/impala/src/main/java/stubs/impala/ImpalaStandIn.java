// Stands in for Impala (its HiveServer2 endpoint, reached through the Hive JDBC driver with
// ;auth=noSasl) for the local environment and tests: a plain Thrift TCLIService server over
// TServerSocket + TBinaryProtocol, answering the statement shapes the batch loader sends (see
// Statements) from its own catalog, Kudu and HDFS.
package stubs.impala;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hive.service.rpc.thrift.TBoolColumn;
import org.apache.hive.service.rpc.thrift.TByteColumn;
import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TCloseOperationReq;
import org.apache.hive.service.rpc.thrift.TCloseSessionReq;
import org.apache.hive.service.rpc.thrift.TColumn;
import org.apache.hive.service.rpc.thrift.TColumnDesc;
import org.apache.hive.service.rpc.thrift.TDoubleColumn;
import org.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import org.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import org.apache.hive.service.rpc.thrift.TFetchResultsReq;
import org.apache.hive.service.rpc.thrift.TFetchResultsResp;
import org.apache.hive.service.rpc.thrift.TGetInfoResp;
import org.apache.hive.service.rpc.thrift.TGetInfoValue;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.rpc.thrift.THandleIdentifier;
import org.apache.hive.service.rpc.thrift.TI16Column;
import org.apache.hive.service.rpc.thrift.TI32Column;
import org.apache.hive.service.rpc.thrift.TI64Column;
import org.apache.hive.service.rpc.thrift.TOpenSessionReq;
import org.apache.hive.service.rpc.thrift.TOpenSessionResp;
import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TOperationState;
import org.apache.hive.service.rpc.thrift.TOperationType;
import org.apache.hive.service.rpc.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.rpc.thrift.TProtocolVersion;
import org.apache.hive.service.rpc.thrift.TRowSet;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.apache.hive.service.rpc.thrift.TStatus;
import org.apache.hive.service.rpc.thrift.TStatusCode;
import org.apache.hive.service.rpc.thrift.TStringColumn;
import org.apache.hive.service.rpc.thrift.TTableSchema;
import org.apache.hive.service.rpc.thrift.TTypeDesc;
import org.apache.hive.service.rpc.thrift.TTypeEntry;
import org.apache.hive.service.rpc.thrift.TTypeId;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImpalaStandIn {
    private static final Logger logger = LoggerFactory.getLogger(ImpalaStandIn.class);

    private final Statements statements;
    private final TServerSocket socket;
    private final TServer server;
    private final Map<ByteBuffer, Statements.Session> sessions = new ConcurrentHashMap<>();
    private final Map<ByteBuffer, Operation> operations = new ConcurrentHashMap<>();

    /** A finished statement's result set and how far it has been fetched. */
    private static final class Operation {
        final Result result;
        int fetched;

        Operation(Result result) {
            this.result = result;
        }
    }

    /**
     * @param port the port to listen on (loopback only; 0 picks a free one)
     * @param kuduMasters the Kudu master address(es), comma separated
     * @param fsUri the HDFS URI (defaultFS) that unqualified locations resolve against
     */
    public ImpalaStandIn(int port, String kuduMasters, String fsUri) throws Exception {
        statements = new Statements(kuduMasters, fsUri);
        socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        TCLIService.Iface service = (TCLIService.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TCLIService.Iface.class}, (proxy, method, args) -> call(method, args));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new TCLIService.Processor<>(service))
                .protocolFactory(new TBinaryProtocol.Factory()));
    }

    public int getPort() {
        return socket.getServerSocket().getLocalPort();
    }

    /** Serves on a background thread. */
    public void start() {
        Thread t = new Thread(server::serve, "impala-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws Exception {
        server.stop();
        statements.close();
    }

    /** Arguments: port, Kudu master address(es), HDFS URI (defaultFS). */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: ImpalaStandIn <port> <kudu masters> <hdfs uri>");
            System.exit(2);
        }
        ImpalaStandIn standIn = new ImpalaStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        logger.info("Impala stand-in listening on 127.0.0.1:{}, kudu={}, fs={}", standIn.getPort(), args[1], args[2]);
        standIn.server.serve();
    }

    private Object call(Method method, Object[] args) throws Exception {
        Object req = args == null ? null : args[0];
        switch (method.getName()) {
            case "OpenSession":
                return openSession((TOpenSessionReq) req);
            case "ExecuteStatement":
                return execute((TExecuteStatementReq) req);
            case "GetOperationStatus":
                return operationStatus((TGetOperationStatusReq) req);
            case "GetResultSetMetadata":
                return metadata((TGetResultSetMetadataReq) req);
            case "FetchResults":
                return fetch((TFetchResultsReq) req);
            case "GetInfo":
                // Every info type gets this one fixed string, while Impala answers the item asked
                // for, such as its server name or version.
                return new TGetInfoResp(ok(), TGetInfoValue.stringValue("Impala stand-in"));
            case "CloseSession":
                sessions.remove(key(((TCloseSessionReq) req).getSessionHandle().getSessionId()));
                return response(method, ok());
            case "CloseOperation":
                operations.remove(key(((TCloseOperationReq) req).getOperationHandle().getOperationId()));
                return response(method, ok());
            // These only report success: nothing is cancelled, since each statement has already
            // finished before ExecuteStatement returns, whereas Impala stops a running query.
            case "CancelOperation":
            case "SetClientInfo":
            case "GetQueryId":
                return response(method, ok());
            case "toString":
                return "ImpalaStandIn";
            case "hashCode":
                return System.identityHashCode(this);
            case "equals":
                return false;
            default:
                // Metadata calls such as GetTables, GetSchemas and GetColumns land here and fail,
                // while Impala answers them; only SHOW and DESCRIBE statements give that
                // information here.
                return response(method, error(method.getName() + " is not supported by the Impala stand-in"));
        }
    }

    private TOpenSessionResp openSession(TOpenSessionReq req) {
        Map<String, String> conf = req.getConfiguration() == null ? Collections.emptyMap() : req.getConfiguration();
        String db = conf.getOrDefault("use:database", "default").toLowerCase();
        THandleIdentifier id = handle();
        sessions.put(key(id), new Statements.Session(db));
        TProtocolVersion version = req.getClient_protocol().getValue() < TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()
                ? req.getClient_protocol() : TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6;
        TOpenSessionResp resp = new TOpenSessionResp(ok(), version);
        resp.setSessionHandle(new TSessionHandle(id));
        resp.setConfiguration(new HashMap<>());
        return resp;
    }

    private TExecuteStatementResp execute(TExecuteStatementReq req) {
        Statements.Session session = sessions.get(key(req.getSessionHandle().getSessionId()));
        if (session == null) {
            return new TExecuteStatementResp(error("Invalid session id"));
        }
        String sql = req.getStatement();
        String shown = sql.length() > 300 ? sql.substring(0, 300) + "..." : sql;
        Result result;
        try {
            // The statement runs to completion inside this call whatever runAsync asks, so the
            // operation status can always be FINISHED; Impala returns at once and the client polls
            // while the query runs.
            result = statements.execute(session, sql);
            logger.info("ok: {}", shown);
        } catch (Exception e) {
            logger.warn("failed: {}: {}", shown, e.toString());
            return new TExecuteStatementResp(error(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        THandleIdentifier id = handle();
        operations.put(key(id), new Operation(result));
        TOperationHandle handle = new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, result != null);
        TExecuteStatementResp resp = new TExecuteStatementResp(ok());
        resp.setOperationHandle(handle);
        return resp;
    }

    private TGetOperationStatusResp operationStatus(TGetOperationStatusReq req) {
        Operation op = operations.get(key(req.getOperationHandle().getOperationId()));
        if (op == null) {
            return new TGetOperationStatusResp(error("Invalid query handle"));
        }
        TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
        resp.setOperationState(TOperationState.FINISHED_STATE);
        resp.setHasResultSet(op.result != null);
        return resp;
    }

    private TGetResultSetMetadataResp metadata(TGetResultSetMetadataReq req) {
        Operation op = operations.get(key(req.getOperationHandle().getOperationId()));
        if (op == null || op.result == null) {
            return new TGetResultSetMetadataResp(error("No result set for this operation"));
        }
        TTableSchema schema = new TTableSchema(new ArrayList<>());
        for (int i = 0; i < op.result.names.size(); i++) {
            TTypeDesc type = new TTypeDesc(Collections.singletonList(
                    TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(typeId(op.result.types.get(i))))));
            schema.addToColumns(new TColumnDesc(op.result.names.get(i), type, i + 1));
        }
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        resp.setSchema(schema);
        return resp;
    }

    /** Column-based row sets (protocol V6); fetches past the end give an empty batch. Log fetches get nothing. */
    private TFetchResultsResp fetch(TFetchResultsReq req) {
        Operation op = operations.get(key(req.getOperationHandle().getOperationId()));
        if (op == null || op.result == null) {
            return new TFetchResultsResp(error("No result set for this operation"));
        }
        Result r = op.result;
        int from;
        int to;
        synchronized (op) {
            if (req.getOrientation() != null && req.getOrientation().getValue() == 4) { // FETCH_FIRST
                op.fetched = 0;
            }
            from = req.getFetchType() == 1 ? r.rows.size() : op.fetched;
            to = (int) Math.min(r.rows.size(), from + Math.max(1, req.getMaxRows()));
            if (req.getFetchType() != 1) {
                op.fetched = to;
            }
        }
        TRowSet rows = new TRowSet(from, new ArrayList<>());
        for (int c = 0; c < r.names.size(); c++) {
            rows.addToColumns(column(r.types.get(c), r.rows.subList(from, to), c));
        }
        TFetchResultsResp resp = new TFetchResultsResp(ok());
        resp.setHasMoreRows(to < r.rows.size());
        resp.setResults(rows);
        return resp;
    }

    private static TTypeId typeId(String type) {
        switch (type) {
            case "BOOLEAN": return TTypeId.BOOLEAN_TYPE;
            case "TINYINT": return TTypeId.TINYINT_TYPE;
            case "SMALLINT": return TTypeId.SMALLINT_TYPE;
            case "INT": return TTypeId.INT_TYPE;
            case "BIGINT": return TTypeId.BIGINT_TYPE;
            case "FLOAT":
            // FLOAT is described as DOUBLE, and DECIMAL, DATE and VARCHAR fall to STRING, while
            // Impala reports each under its own type id.
            case "DOUBLE": return TTypeId.DOUBLE_TYPE;
            case "TIMESTAMP": return TTypeId.TIMESTAMP_TYPE;
            default: return TTypeId.STRING_TYPE;
        }
    }

    private static TColumn column(String type, List<Object[]> rows, int c) {
        BitSet nulls = new BitSet();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object v = rows.get(i)[c];
            if (v == null) {
                nulls.set(i);
            }
            switch (typeId(type)) {
                case BOOLEAN_TYPE: values.add(v != null && (Boolean) v); break;
                case TINYINT_TYPE: values.add(v == null ? (byte) 0 : ((Number) v).byteValue()); break;
                case SMALLINT_TYPE: values.add(v == null ? (short) 0 : ((Number) v).shortValue()); break;
                case INT_TYPE: values.add(v == null ? 0 : ((Number) v).intValue()); break;
                case BIGINT_TYPE: values.add(v == null ? 0L : ((Number) v).longValue()); break;
                case DOUBLE_TYPE: values.add(v == null ? 0d : ((Number) v).doubleValue()); break;
                default: values.add(v == null ? "" : v instanceof byte[] ? new String((byte[]) v) : v.toString());
            }
        }
        ByteBuffer nullBytes = ByteBuffer.wrap(nulls.toByteArray());
        @SuppressWarnings({"unchecked", "rawtypes"})
        List raw = values;
        switch (typeId(type)) {
            case BOOLEAN_TYPE: return TColumn.boolVal(new TBoolColumn(raw, nullBytes));
            case TINYINT_TYPE: return TColumn.byteVal(new TByteColumn(raw, nullBytes));
            case SMALLINT_TYPE: return TColumn.i16Val(new TI16Column(raw, nullBytes));
            case INT_TYPE: return TColumn.i32Val(new TI32Column(raw, nullBytes));
            case BIGINT_TYPE: return TColumn.i64Val(new TI64Column(raw, nullBytes));
            case DOUBLE_TYPE: return TColumn.doubleVal(new TDoubleColumn(raw, nullBytes));
            default: return TColumn.stringVal(new TStringColumn(raw, nullBytes));
        }
    }

    private static Object response(Method method, TStatus status) throws Exception {
        Object resp = method.getReturnType().getDeclaredConstructor().newInstance();
        try {
            resp.getClass().getMethod("setStatus", TStatus.class).invoke(resp, status);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        return resp;
    }

    private static THandleIdentifier handle() {
        UUID u = UUID.randomUUID();
        ByteBuffer guid = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        guid.flip();
        ByteBuffer secret = ByteBuffer.allocate(16).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        secret.flip();
        return new THandleIdentifier(guid, secret);
    }

    private static ByteBuffer key(THandleIdentifier id) {
        return ByteBuffer.wrap(id.getGuid());
    }

    private static TStatus ok() {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(String message) {
        TStatus status = new TStatus(TStatusCode.ERROR_STATUS);
        status.setErrorMessage(message);
        status.setSqlState("HY000");
        return status;
    }
}
